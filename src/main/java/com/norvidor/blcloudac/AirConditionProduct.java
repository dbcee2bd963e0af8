package com.norvidor.blcloudac;

/**
 * Filled from fixed offsets of the decoded code file by getCloudACInfoWithPath; the count fields
 * say how many entries of each array apply.
 */
public class AirConditionProduct {
	String name;					//空调产品名（不包括品牌名称）
	int minTemp;					//空调能支持的最低温度
	int maxTemp;					//空调能支持的最高温度
	int			statusCount;		//开关机状态总共有几种
	int 		status[] = new int[2];				//开关机状态组合
	int			modeCount;			//制冷模式总共有几种
	int			mode[] = new	int[5];		//制冷模式组合
	int			windspeedCount;		//风速模式总共有几种
	int			windspeed[] = new	int[4];	//风速模式组合
	int			windirectCount;		//风向模式总共有几种
	int	windirect[] = new int[2];		//风向模式组合	auto fixed
}
