package us.renlavex.tasker.models;

import android.content.Context;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;

import java.util.UUID;

/**
 * A device Alexa sees as a light: each side (ON, OFF) runs a device code, a macro or a Tasker task.
 * A new one gets a fresh uuid, which the Hue emulation uses as the light id.
 */
public class AlexaDevice {
    /**
     * Assigned at construction, so each new device gets a distinct id. Keep it stable once stored,
     * because the Hue emulation uses it as the light id.
     */
    public String uuid = UUID.randomUUID().toString();
    public String name;
    public String summary;

    public DeviceInfo onDeviceInfo;
    public CodeInfo onCodeInfo;
    public String onMacroUUID;
    public String onTaskerTaskUUID;

    public DeviceInfo offDeviceInfo;
    public CodeInfo offCodeInfo;
    public String offMacroUUID;
    public String offTaskerTaskUUID;

    public AlexaDevice() { }

    public boolean hasOnCommand() {
        return CommandDescriptions.hasCommand(onDeviceInfo, onCodeInfo, onMacroUUID, onTaskerTaskUUID);
    }

    public boolean hasOffCommand() {
        return CommandDescriptions.hasCommand(offDeviceInfo, offCodeInfo, offMacroUUID, offTaskerTaskUUID);
    }

    /**
     * context is not used. The text follows CommandDescriptions.describe: device and code first,
     * then macro, then Tasker task.
     */
    public String onDescriptionString(Context context) {
        return CommandDescriptions.describe(onDeviceInfo, onCodeInfo, onMacroUUID, onTaskerTaskUUID);
    }

    public String offDescriptionString(Context context) {
        return CommandDescriptions.describe(offDeviceInfo, offCodeInfo, offMacroUUID, offTaskerTaskUUID);
    }

    /**
     * Sets summary to the ON and OFF descriptions; the caller stores the device.
     */
    public void generateSummaryStringAndSave(Context context) {
        // A side with no command reads empty, for example "ON: \nOFF: Macro: x".
        summary = CommandDescriptions.summary(onDescriptionString(context), offDescriptionString(context));
    }
}
