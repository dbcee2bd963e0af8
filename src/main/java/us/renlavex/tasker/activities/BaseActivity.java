package us.renlavex.tasker.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.hue.DeviceState;
import us.renlavex.tasker.models.tasker.TaskerTask;
import us.renlavex.tasker.plugin.PluginApplication;
import us.renlavex.tasker.plugin.TaskerIntent;
import us.renlavex.tasker.utils.MQTTUtils;
import us.renlavex.tasker.receiver.BaseBroadcastReceiver;
import us.renlavex.tasker.utils.ToastUtil;

/**
 * Base of the app's screens: toasts, a loading dialog, sending a code to a chosen device, the
 * quick-settings tile components and running Tasker tasks.
 */
public class BaseActivity extends FragmentActivity {
    private static final String TAG = "BaseActivity";

    private MaterialDialog mLoadingDialog;

    public int dp2px(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    protected void showToastMessage(String message) {
        ToastUtil.showToastMessageWithSuperToast(this, message);
    }

    protected void showToastErrorMessage(String message) {
        ToastUtil.showErrorMessageWithSuperToast(this, message, TAG);
    }

    protected void showLoadingDialog() {
        dismissLoadingDialog();
        mLoadingDialog = new MaterialDialog.Builder(this)
                .content(R.string.plugin_loading)
                .progress(true, 0)
                .cancelable(false)
                .show();
    }

    protected void dismissLoadingDialog() {
        if (mLoadingDialog != null) {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
            mLoadingDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        dismissLoadingDialog();
        super.onDestroy();
    }

    /**
     * Lets the user pick one of the stored devices and sends the code to it (a test of the code).
     */
    protected void promptSelectDeviceForTestCode(final CodeInfo codeInfo) {
        if (codeInfo == null) {
            showToastErrorMessage(getString(R.string.validation_please_select_valid_code));
            return;
        }
        final ArrayList<DeviceInfo> devices = DataManager.getInstance().getDeviceArrayList();
        if (devices == null || devices.isEmpty()) {
            showToastErrorMessage(getString(R.string.plugin_no_devices));
            return;
        }
        ArrayList<String> names = new ArrayList<>();
        for (DeviceInfo deviceInfo : devices) {
            names.add(deviceInfo.name != null ? deviceInfo.name : deviceInfo.mac);
        }
        new MaterialDialog.Builder(this)
                .title(R.string.plugin_select_device_for_test)
                .items(names)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        BaseBroadcastReceiver.send(getApplicationContext(), devices.get(which), codeInfo, true, true, false);
                    }
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Turns the tile service's component on; the tile service and the tile list read that state.
     */
    public void enableQSTile(Class<?> tileServiceClass) {
        getPackageManager().setComponentEnabledSetting(new ComponentName(this, tileServiceClass),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public void disableQSTile(Class<?> tileServiceClass) {
        getPackageManager().setComponentEnabledSetting(new ComponentName(this, tileServiceClass),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Analytics events are only logged.
     */
    protected void createFirebaseAnalyticsEvents(String eventName) {
        Logger.t(TAG).i("analytics event: " + eventName);
    }

    public boolean executeTaskerTask(String taskerTaskUUID, DeviceState lightState) {
        return executeTaskerTask(this, taskerTaskUUID, lightState);
    }

    /**
     * Returns true only after the broadcast is sent; a non-null status from testStatusString or an
     * unknown UUID is logged, shown and published over MQTT, and false is returned.
     */
    public static boolean executeTaskerTask(BaseActivity activity, String taskerTaskUUID, DeviceState lightState) {
        Context appContext = PluginApplication.getAppContext();
        boolean success = false;
        String message;

        message = TaskerIntent.testStatusString(appContext);
        if (message != null) {
            Logger.e(message);
            ToastUtil.report(appContext, message, false, false, TAG);
            MQTTUtils.publishMQTTErrorMessage(message);
        } else {
            TaskerTask taskerTask = DataManager.getInstance().getTaskerTaskByUUID(taskerTaskUUID);

            if (taskerTask == null) {
                message = appContext.getString(R.string.invalid_tasker_task, taskerTaskUUID);
                Logger.e(message);
                ToastUtil.report(appContext, message, false, false, TAG);
                MQTTUtils.publishMQTTErrorMessage(message);
            } else {
                TaskerIntent ti = new TaskerIntent(taskerTaskUUID);
                ti.addLocalVariable("%requester", "RM Plugin");

                if (lightState != null) {
                    ti.addLocalVariable("%on", String.valueOf(lightState.isOn()));
                    ti.addLocalVariable("%bri", String.valueOf(lightState.getBri()));
                    ti.addLocalVariable("%bri_normalized", String.valueOf(lightState.getBri()));
                    ti.addLocalVariable("%bri_percent", String.valueOf(lightState.getBriPercent()));
                    ti.addLocalVariable("%hue", String.valueOf(lightState.getHue()));
                    ti.addLocalVariable("%sat", String.valueOf(lightState.getSat()));
                    ti.addLocalVariable("%ct", String.valueOf(lightState.getCt()));

                    if (lightState.getEffect() != null) ti.addLocalVariable("%effect", lightState.getEffect());
                    if (lightState.getAlert() != null) ti.addLocalVariable("%alert", lightState.getAlert());
                    if (lightState.getColormode() != null) ti.addLocalVariable("%colormode", lightState.getColormode());
                }

                message = "Tasker task '" + taskerTaskUUID + "' is triggered";
                Logger.i(message);
                MQTTUtils.publishMQTTLogMessage(message);
                appContext.sendBroadcast(ti);

                success = true;
            }
        }

        return success;
    }

}
