package com.norvidor.blcloudac;

/**
 * 使用到的枚举及一些常量
 */
public class Constants {
	
	
	/**
	 * 模式
	 * 
	 * CLOUD_AC_MODE_COLD          制冷
	 * CLOUD_AC_MODE_HEAT          制热
	 * CLOUD_AC_MODE_WIND         送风
	 * CLOUD_AC_MODE_HUMIDITY    除湿
	 * CLOUD_AC_MODE_AUTO          自动
	 */
	public enum BLCloudACMode
	{
		/**
		 * The ordinal is a block index in getCloudACDataWithPath, so reordering changes which
		 * frame is sent.
		 */
		CLOUD_AC_MODE_AUTO,			//0
		CLOUD_AC_MODE_COLD,			//1
		CLOUD_AC_MODE_HUMIDITY,		//2
		CLOUD_AC_MODE_WIND,			//3
		CLOUD_AC_MODE_HEAT,			//4
	};	

	/**
	 * 风速
	 * 
	 * CLOUD_AC_WINDSPEED_LOW     低风
	 * CLOUD_AC_WINDSPEED_MIDDLE  中风
	 * CLOUD_AC_WINDSPEED_HIGH    高风
	 * CLOUD_AC_WINDSPEED_AUTO    自动
	 */
	public enum BLCloudACWindSpeed
	{
		/**
		 * The ordinal selects the speed frame inside a temperature block; the order must match the
		 * file.
		 */
		CLOUD_AC_WINDSPEED_AUTO,	//0
		CLOUD_AC_WINDSPEED_LOW,		//1
		CLOUD_AC_WINDSPEED_MIDDLE,	//2
		CLOUD_AC_WINDSPEED_HIGH,	//3
	};
	
	/**
	 * 按钮
	 * 
	 * CLOUD_AC_KEY_SWITCH     开关机
	 * CLOUD_AC_KEY_TEMP_ADD   升温
	 * CLOUD_AC_KEY_TEMP_SUB   降温
	 * CLOUD_AC_KEY_WIND_SPEED 风速
	 * CLOUD_AC_KEY_MODE       模式
	 */
	public enum BLCloudACKey
	{
		/**
		 * The ordinal selects the key block, each 288000 bytes long, so the declaration order is
		 * part of the file layout.
		 */
		CLOUD_AC_KEY_SWITCH,		//0
		CLOUD_AC_KEY_MODE,			//1
		CLOUD_AC_KEY_TEMP_ADD,		//2
		CLOUD_AC_KEY_TEMP_SUB,		//3
		CLOUD_AC_KEY_WIND_SPEED,	//4
	};
	
	/**
	 * 开关机
	 * 
	 * CLOUD_AC_STATE_CLOSE 关
	 * CLOUD_AC_STATE_OPEN  开
	 */
	public enum BLCloudACState
	{
	    CLOUD_AC_STATE_CLOSE,	//0
	    CLOUD_AC_STATE_OPEN,		//1
	};	
	
	/**
	 * 风向
	 * 
	 * CLOUD_AC_WINDDIRECT_FIXED 固定
	 * CLOUD_AC_WINDDIRECT_AUTO  自动
	 */
	public enum BLCloudACWindDirect
	{
		CLOUD_AC_WINDDIRECT_FIXED,		//0
	    CLOUD_AC_WINDDIRECT_AUTO,			//1
	};
	
	//空调码文件中各段的长度
	public static int length_irda_basic_product_t = 108;
	/**
	 * Nested block sizes: 3840 = 4 speeds × 960, 57600 = 15 temperatures × 3840, 288000 = 5 modes
	 * × 57600. 108 is the header that getCloudACInfoWithPath parses.
	 */
	public static int length_irda_con_low_frame_t = 960;
	public static int length_irda_con_low_frame_mode_t = 288000;
	public static int length_irda_con_low_frame_temp_t = 57600;
	public static int length_irda_con_low_frame_speed_t = 3840;
	
}
