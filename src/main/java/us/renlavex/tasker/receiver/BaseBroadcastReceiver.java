package us.renlavex.tasker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.example.broadlinksdkdemo.BroadlinkAPI;
import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.example.broadlinksdkdemo.RawReceiveModel;
import com.google.gson.Gson;
import com.orhanobut.logger.Logger;

import us.renlavex.tasker.R;
import us.renlavex.tasker.activities.AbstractPluginActivity;
import us.renlavex.tasker.activities.EditActivity;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.utils.ToastUtil;

/**
 * The Locale/Tasker fire receiver: Tasker broadcasts FIRE_SETTING with the bundle EditActivity
 * returned, and the stored code is sent to the stored device. send() is also the one way the rest
 * of the app sends a code.
 */
public class BaseBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "BaseBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action is ignored without a report.
        if (intent == null || !AbstractPluginActivity.ACTION_FIRE_SETTING.equals(intent.getAction())) {
            return;
        }
        Bundle bundle = intent.getBundleExtra(AbstractPluginActivity.EXTRA_BUNDLE);
        Context appContext = context.getApplicationContext();
        DeviceInfo deviceInfo = null;
        CodeInfo codeInfo = null;
        if (bundle != null) {
            Gson gson = new Gson();
            // Gson returns null for a missing key. Both a missing key and unreadable JSON end in
            // the invalid-bundle toast below.
            try {
                deviceInfo = gson.fromJson(bundle.getString(EditActivity.BUNDLE_EXTRA_STRING_DEVICE_INFO), DeviceInfo.class);
                codeInfo = gson.fromJson(bundle.getString(EditActivity.BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO), CodeInfo.class);
            } catch (Exception e) {
                Logger.t(TAG).e("Unreadable bundle: " + e);
            }
        }
        if (deviceInfo == null || codeInfo == null) {
            ToastUtil.report(appContext, appContext.getString(R.string.plugin_fire_invalid_bundle), false, false, TAG);
            return;
        }
        // the device's address may have changed since the action was saved
        DeviceInfo newer = DataManager.getInstance().getNewerCachedDeviceInfo(deviceInfo);
        // Not a user action, so a failure is reported only as the settings allow.
        send(appContext, newer != null ? newer : deviceInfo, codeInfo, false, true, false);
    }

    /**
     * Sends the code through BroadlinkAPI; called on the main thread it hands the work to a new
     * thread and returns null, otherwise it sends right away and returns the device's result.
     * The result is reported as the toast/notification settings say; a failed send the user is
     * waiting for (isFromUserInteraction) is always shown as a toast. forciblySendBroadcast and
     * directlyUseLearningFirstMode are passed as true and false by every caller and only logged.
     */
    public static RawReceiveModel send(final Context context, final DeviceInfo deviceInfo, final CodeInfo codeInfo,
                                       final boolean isFromUserInteraction, final boolean forciblySendBroadcast,
                                       final boolean directlyUseLearningFirstMode) {
        // Re-enters send on a new thread, where this test is false. The recursion therefore goes
        // only one level deep.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    send(context, deviceInfo, codeInfo, isFromUserInteraction, forciblySendBroadcast, directlyUseLearningFirstMode);
                }
            }, "BaseBroadcastReceiver.send").start();
            // Main-thread callers never get the result and must not rely on it.
            return null;
        }

        Logger.t(TAG).i("send " + codeInfo + " to " + (deviceInfo == null ? null : deviceInfo.mac)
                + " user=" + isFromUserInteraction + " forcibly=" + forciblySendBroadcast
                + " learningFirst=" + directlyUseLearningFirstMode);
        RawReceiveModel result = BroadlinkAPI.getInstance(context).sendCode(deviceInfo, codeInfo);

        String deviceName = deviceInfo == null ? null : deviceInfo.name;
        String codeName = codeInfo == null ? null : codeInfo.toString();
        // sendCode must return a result even on failure; hasError is what marks the failure.
        if (result.hasError()) {
            String message = context.getString(R.string.plugin_code_send_failed, codeName, deviceName, result.errorMessage);
            Logger.t(TAG).e(message);
            // isFromUserInteraction forces a toast for a failure the user is waiting on.
            ToastUtil.report(context, message, false, isFromUserInteraction, TAG);
        } else {
            String message = context.getString(R.string.plugin_code_sent, codeName, deviceName);
            Logger.t(TAG).i(message);
            // Success never forces a toast; the settings alone decide.
            ToastUtil.report(context, message, true, false, TAG);
        }
        return result;
    }

}
