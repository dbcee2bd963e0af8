package us.renlavex.tasker.models;

import android.content.Context;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;

/**
 * A quick-settings tile: its uuid is the tile service's class name; each side (ON, OFF) runs a
 * device code, a macro or a Tasker task. iconId is a mipmap name or a file path.
 */
public class QSTile {
    public String uuid;
    public int index;
    public String name;
    public String iconId;
    public String summary;

    public DeviceInfo onDeviceInfo;
    public CodeInfo onCodeInfo;
    public String onMacroUUID;
    public String onTaskerTaskUUID;

    public DeviceInfo offDeviceInfo;
    public CodeInfo offCodeInfo;
    public String offMacroUUID;
    public String offTaskerTaskUUID;

    public QSTile() { }

    /**
     * context is not used. The default name counts from index, so index 3 gives "Tile 3".
     */
    public QSTile(Context context, String uuid, int index) {
        this.uuid = uuid;
        this.index = index;
        this.name = "Tile " + index;
    }

    public boolean hasOnCommand() {
        return CommandDescriptions.hasCommand(onDeviceInfo, onCodeInfo, onMacroUUID, onTaskerTaskUUID);
    }

    public boolean hasOffCommand() {
        return CommandDescriptions.hasCommand(offDeviceInfo, offCodeInfo, offMacroUUID, offTaskerTaskUUID);
    }

    public String onDescriptionString(Context context) {
        return CommandDescriptions.describe(onDeviceInfo, onCodeInfo, onMacroUUID, onTaskerTaskUUID);
    }

    public String offDescriptionString(Context context) {
        return CommandDescriptions.describe(offDeviceInfo, offCodeInfo, offMacroUUID, offTaskerTaskUUID);
    }

    /**
     * A tile is complete when it has a name and both commands.
     */
    public boolean checkIsFullModel() {
        // A whitespace-only name does not count. Each side needs a device with a code, a macro or
        // a Tasker task.
        return name != null && name.trim().length() > 0 && hasOnCommand() && hasOffCommand();
    }

    /**
     * Sets summary to the ON and OFF descriptions.
     */
    public void generateSummaryStringAndSave(Context context) {
        // Only sets the field; nothing is stored here.
        summary = CommandDescriptions.summary(onDescriptionString(context), offDescriptionString(context));
    }
}
