/*
 * Groups one remote-control setting: time fields, power state, mode, temperature, wind speed and
 * wind direction; getCloudACDataWithPath fills one from its arguments before choosing a frame.
 */
package com.norvidor.blcloudac;

import com.norvidor.blcloudac.Constants.BLCloudACMode;
import com.norvidor.blcloudac.Constants.BLCloudACState;
import com.norvidor.blcloudac.Constants.BLCloudACWindDirect;
import com.norvidor.blcloudac.Constants.BLCloudACWindSpeed;

public class IrdaConState {
        //时间值
    int hour;
    int minute;
    int unuse;
    BLCloudACState status;    //状态
    BLCloudACMode mode;        //模式
    int temperature;            //温度
    BLCloudACWindSpeed windSpeed;       //风速
    BLCloudACWindDirect windDirect;    //风向
}
