package us.renlavex.tasker.models;

import android.content.Context;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;

/**
 * One step of a macro: after delay_time milliseconds it sends codeInfo to deviceInfo, or runs the
 * Tasker task named by taskerTaskUUID.
 */
public class MacroCommand {
    public int delay_time;
    public DeviceInfo deviceInfo;
    public CodeInfo codeInfo;
    public String taskerTaskUUID;

    public MacroCommand() { }

    public String descriptionString(Context context) {
        // Macros are not a step type here, so no macro uuid is passed. With neither command set,
        // the text is empty.
        return CommandDescriptions.describe(deviceInfo, codeInfo, null, taskerTaskUUID);
    }
}
