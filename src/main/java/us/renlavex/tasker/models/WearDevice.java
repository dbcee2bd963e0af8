/*
 * Holds one watch command and keeps one command source set at a time: every update method first
 * calls clearCommand, then fills one id and rebuilds description. The constructor picks the source
 * by priority. equals and hashCode compare only the command ids, the MAC and the code id, and
 * ignore name and description.
 */
package us.renlavex.tasker.models;

import android.content.Context;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;

import us.renlavex.tasker.models.tasker.TaskerTask;

/**
 * One entry of the watch's command list: a device code, a macro, an Alexa device (its ON side) or
 * a Tasker task. name is the user's label (null until renamed); description tells the command.
 * Two entries are equal when they run the same command.
 */
public class WearDevice {
    public String name;
    public String description;

    public DeviceInfo deviceInfo;
    public CodeInfo codeInfo;
    public String macroUUID;
    public String alexaDeviceUUID;
    public String taskerTaskUUID;

    public WearDevice() { }

    /**
     * The priority is macro, then Alexa device, then Tasker task, then device and code. For
     * example, passing both a macro and a task keeps only the macro. With all arguments null, the
     * device branch runs and description becomes empty.
     */
    public WearDevice(DeviceInfo deviceInfo, CodeInfo codeInfo, Macro macro, AlexaDevice alexaDevice, TaskerTask taskerTask) {
        if (macro != null) {
            updateMacro(macro);
        } else if (alexaDevice != null) {
            updateAlexa(alexaDevice);
        } else if (taskerTask != null) {
            updateTaskerTask(taskerTask);
        } else {
            updateDeviceAndCodeInfo(deviceInfo, codeInfo);
        }
    }

    /**
     * This also clears description, so an update whose argument is null leaves no stale text.
     */
    private void clearCommand() {
        deviceInfo = null;
        codeInfo = null;
        macroUUID = null;
        alexaDeviceUUID = null;
        taskerTaskUUID = null;
        description = null;
    }

    public void updateMacro(Macro macro) {
        // Clearing first stops equals and hashCode from seeing the previous source alongside the
        // new one.
        clearCommand();
        if (macro != null) {
            macroUUID = macro.uuid;
            description = "Macro: " + macro.name;
        }
    }

    public void updateTaskerTask(TaskerTask taskerTask) {
        clearCommand();
        if (taskerTask != null) {
            taskerTaskUUID = taskerTask.uuid;
            // The task's Alexa name is used when set, otherwise its original name.
            description = "Tasker task: " + (taskerTask.alexa_name != null ? taskerTask.alexa_name : taskerTask.original_name);
        }
    }

    public void updateAlexa(AlexaDevice alexaDevice) {
        clearCommand();
        if (alexaDevice != null) {
            alexaDeviceUUID = alexaDevice.uuid;
            description = "Alexa device: " + alexaDevice.name;
        }
    }

    public void updateDeviceAndCodeInfo(DeviceInfo deviceInfo, CodeInfo codeInfo) {
        clearCommand();
        this.deviceInfo = deviceInfo;
        this.codeInfo = codeInfo;
        // deviceCode returns "" when either argument is null, so half a pair gives an empty
        // description but still stores the non-null half.
        description = CommandDescriptions.deviceCode(deviceInfo, codeInfo);
    }

    /**
     * The name when set, else the command's description.
     */
    public String displayName(Context context) {
        // A name made only of spaces counts as unset.
        if (name != null && name.trim().length() > 0) {
            return name;
        }
        return description != null ? description : "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WearDevice)) {
            return false;
        }
        WearDevice other = (WearDevice) o;
        // Devices compare by MAC and codes by id, so separately deserialized copies still match.
        // Two entries with no command at all are equal.
        return same(macroUUID, other.macroUUID)
                && same(alexaDeviceUUID, other.alexaDeviceUUID)
                && same(taskerTaskUUID, other.taskerTaskUUID)
                && same(deviceInfo != null ? deviceInfo.mac : null, other.deviceInfo != null ? other.deviceInfo.mac : null)
                && same(codeInfo != null ? codeInfo.id : null, other.codeInfo != null ? other.codeInfo.id : null);
    }

    @Override
    public int hashCode() {
        // The key is built from the same five values as equals, so equal entries hash alike. Null
        // values become the text "null" in the key.
        String key = macroUUID + "|" + alexaDeviceUUID + "|" + taskerTaskUUID + "|"
                + (deviceInfo != null ? deviceInfo.mac : null) + "|" + (codeInfo != null ? codeInfo.id : null);
        return key.hashCode();
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
