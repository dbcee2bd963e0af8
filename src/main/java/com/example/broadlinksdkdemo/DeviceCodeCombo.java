/*
 * Pairs a device with one of its codes under an id made of the colon-free MAC and the code id. It
 * also records the colon-free MAC as the topic and the id of the local device that created the
 * pair.
 */
package com.example.broadlinksdkdemo;

import us.renlavex.tasker.plugin.PluginApplication;
import us.renlavex.tasker.utils.DeviceUtil;

public class DeviceCodeCombo {
    public String id;
    public DeviceInfo deviceInfo;
    public CodeInfo codeInfo;
    public String topic;
    public String fromDevice;

    public DeviceCodeCombo(DeviceInfo deviceInfo, CodeInfo codeInfo) {
        // With any of these null, every field stays null.
        if (deviceInfo == null || deviceInfo.mac == null || codeInfo == null) {
            return;
        }

        DeviceInfo tempDeviceInfo = deviceInfo.clone();
        // Status and firmware are left out of the stored copy
        tempDeviceInfo.status = null;
        tempDeviceInfo.firmware = null;
        
        String mac = deviceInfo.mac.replace(":", "");
        // For example, MAC "AA:BB:CC:DD:EE:FF" with code id 7 gives "AABBCCDDEEFF_7".
        this.id = mac + "_" + codeInfo.id;
        this.deviceInfo = tempDeviceInfo;
        this.codeInfo = codeInfo;
        this.fromDevice = DeviceUtil.deviceId(PluginApplication.getAppContext());
        this.topic = deviceInfo.mac.replace(":", "");
    }
}
