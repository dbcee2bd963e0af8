/*
 * Shared helpers behind the ON/OFF models and macro steps. hasCommand and describe check the same
 * three sources, so any side that hasCommand accepts gets a non-empty description.
 */
package us.renlavex.tasker.models;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;

import us.renlavex.tasker.managers.DataManager;

/**
 * The texts that describe a command (device and code, macro, Tasker task) in the models.
 */
class CommandDescriptions {

    /**
     * A device code needs both the device and the code. A macro or task id made only of spaces
     * counts as unset.
     */
    static boolean hasCommand(DeviceInfo deviceInfo, CodeInfo codeInfo, String macroUUID, String taskerTaskUUID) {
        return (deviceInfo != null && codeInfo != null) || isSet(macroUUID) || isSet(taskerTaskUUID);
    }

    /**
     * The device and code, else the macro, else the Tasker task; "" when there is no command.
     */
    static String describe(DeviceInfo deviceInfo, CodeInfo codeInfo, String macroUUID, String taskerTaskUUID) {
        if (deviceInfo != null && codeInfo != null) {
            return deviceCode(deviceInfo, codeInfo);
        } else if (isSet(macroUUID)) {
            Macro macro = DataManager.getInstance().getMacroByUUID(macroUUID);
            // A macro that DataManager no longer finds falls back to showing its raw id.
            return "Macro: " + (macro != null ? macro.name : macroUUID);
        } else if (isSet(taskerTaskUUID)) {
            return "Tasker task: " + taskerTaskUUID;
        }
        return "";
    }

    static String deviceCode(DeviceInfo deviceInfo, CodeInfo codeInfo) {
        // WearDevice calls this directly, without describe's check, so the null guard is needed
        // here.
        if (deviceInfo == null || codeInfo == null) {
            return "";
        }
        // A blank device name falls back to the MAC address.
        String deviceName = isSet(deviceInfo.name) ? deviceInfo.name : deviceInfo.mac;
        return deviceName + " • " + codeInfo.toString();
    }

    static String summary(String onDescription, String offDescription) {
        // For example, a macro on the ON side and nothing on OFF gives "ON: Macro: Lights\nOFF: ",
        // with an empty second line.
        return "ON: " + onDescription + "\nOFF: " + offDescription;
    }

    private static boolean isSet(String text) {
        return text != null && text.trim().length() > 0;
    }
}
