/*
 * Runs a home-screen shortcut without showing any screen. It looks up the device and code saved
 * for the shortcut id, sends the code through BaseBroadcastReceiver and finishes at once.
 */
package us.renlavex.tasker.activities;

import android.app.Activity;
import android.os.Bundle;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.receiver.BaseBroadcastReceiver;
import us.renlavex.tasker.utils.ToastUtil;

/**
 * Started by a home-screen shortcut with "us.renlavex.tasker.extra.LONG_SHORTCUT_ID": sends the
 * shortcut's stored code to its device and finishes, showing nothing.
 */
public class TransparentShortcutActivity extends Activity {
    public static final String EXTRA_LONG_SHORTCUT_ID = "us.renlavex.tasker.extra.LONG_SHORTCUT_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An absent extra reads as 0L and is looked up like any other id.
        long shortcutId = getIntent().getLongExtra(EXTRA_LONG_SHORTCUT_ID, 0L);
        SettingsManager settings = SettingsManager.getInstance(this);
        DeviceInfo deviceInfo = settings.getShortcutDeviceInfo(shortcutId);
        CodeInfo codeInfo = settings.getShortcutCodeInfo(shortcutId);
        // If either the stored device or the stored code is missing, the code cannot be sent, so
        // only an error toast appears.
        if (deviceInfo == null || codeInfo == null) {
            ToastUtil.showErrorMessageWithSuperToast(this, getString(R.string.shortcut_without_code), "TransparentShortcutActivity");
        } else {
            // the device's address may have changed since the shortcut was made
            DeviceInfo newer = DataManager.getInstance().getNewerCachedDeviceInfo(deviceInfo);
            // The newer cached copy is used when DataManager has one, otherwise the copy saved
            // with the shortcut.
            BaseBroadcastReceiver.send(getApplicationContext(), newer != null ? newer : deviceInfo, codeInfo, true, true, false);
        }
        // finish is reached on both paths, so this activity never stays open.
        finish();
    }
}
