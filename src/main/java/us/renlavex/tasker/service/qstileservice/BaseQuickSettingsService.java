/*
 * Backs each Quick Settings tile: the system's tile callbacks find the configured QSTile entry
 * whose uuid equals the running service's class name, then draw it or act on it. Drawing combines
 * two inputs: the on/off state stored through SettingsManager under that key, and whether the
 * service component is explicitly enabled in PackageManager. A tap reads the stored state and runs
 * the actions configured for the opposite state, in the order device code, macro, Tasker task.
 * Only after that does it toggle and persist the state while redrawing. Feedback goes through a
 * main-thread toast or notification gated by the toast and notify settings.
 */
package us.renlavex.tasker.service.qstileservice;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;

import io.filepicker.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.Locale;

import us.renlavex.tasker.R;
import us.renlavex.tasker.activities.BaseActivity;
import us.renlavex.tasker.activities.QSTileListActivity;
import us.renlavex.tasker.managers.CacheManager;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.QSTile;
import us.renlavex.tasker.models.hue.DeviceState;
import us.renlavex.tasker.models.tasker.TaskerTask;
import us.renlavex.tasker.plugin.PluginApplication;
import us.renlavex.tasker.plugin.TaskerIntent;
import us.renlavex.tasker.receiver.BaseBroadcastReceiver;
import us.renlavex.tasker.service.MacroService;
import us.renlavex.tasker.utils.MQTTUtils;
import us.renlavex.tasker.utils.ToastUtil;

@SuppressLint("Override")
@TargetApi(Build.VERSION_CODES.N)
public class BaseQuickSettingsService extends TileService
{

    /**
     * Results of the latest updateTile call. They live on the instance, so a value a call does not
     * rewrite, such as newIcon when the tile is disabled, is carried over from the previous call.
     */
    String newLabel;
    Icon newIcon;
    int  newState;

    /**
     * Evaluated per instance, so a subclass gets its own name here; this is the uuid that
     * findQSTile matches and the settings key for on or off.
     */
    public String QUICKSERVICENAME = getClass().getName() ;
    private static final String PREFERENCES_KEY = "com.google.android_quick_settings";
    private static final String SERVICE_STATUS_FLAG = "serviceStatus";


    @Override
    public void onCreate() {
        Log.d("QS", "onCreate");

        super.onCreate();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("QS", "onCreate");

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public IBinder onBind(Intent intent) {
        Log.d("QS", "onBind");

        return super.onBind(intent);
    }


    /**
     * Fills the new tile with the entry's name and icon in the inactive state; the stored on/off
     * state is applied later by onStartListening.
     */
    @Override
    public void onTileAdded() {

        Log.d("QS", "Tile added");

        onTileAdded(QUICKSERVICENAME, getQsTile());

    }

    /**
     * Runs each time the tile becomes visible and redraws it from the stored state without
     * toggling.
     */
    @Override
    public void onStartListening() {
        Log.d("QS", "Start listening");


        onStartListening(QUICKSERVICENAME, getQsTile());

    }

    /**
     * Delegates to onClick(String, Tile), which runs the actions first and toggles the stored
     * state afterwards.
     */
    @Override
    public void onClick() {
        Log.d("QS", "Tile tapped");

        onClick(QUICKSERVICENAME, getQsTile());

    }


    @Override
    public void onStopListening() {
        Log.d("QS", "Stop Listening");
    }


    @Override
    public void onTileRemoved() {
        Log.d("QS", "Tile removed");

    }


    /**
     * refresh label, icon and state of the tile, optionally toggling the stored state first
     */
    public void updateTile(String serviceKey, Tile tile, QSTile qsTileInfo, boolean switchStatus) {
        if (qsTileInfo != null) {
            boolean serviceStatus;

            // With switchStatus set, the state is flipped and saved before drawing, so the tile
            // shows the new state; otherwise it is only read.
            if (switchStatus)
            {
                serviceStatus = getAndSetServiceStatus(serviceKey);
            } else {
                serviceStatus = getServiceStatus(serviceKey);
            }

            // Enabled here means the service component is explicitly set enabled in
            // PackageManager; see getTileStatus.
            boolean tileEnanledStatus = getTileStatus(serviceKey);


            // A disabled tile gets the disabled suffix and STATE_UNAVAILABLE whatever the stored
            // state is, and its icon is not recomputed.
            if (!tileEnanledStatus) {
                newLabel = String.format(Locale.US, "%s %s", qsTileInfo.name, getString(R.string.txt_disabled));
                newState = Tile.STATE_UNAVAILABLE;

            }

            if (tileEnanledStatus) {
                // Example: an enabled tile with stored state true gets the name plus the on
                // string, the entry's icon and STATE_ACTIVE; stored false gives the off string and
                // STATE_INACTIVE.
                if (serviceStatus) {
                    newLabel = String.format(Locale.US, "%s %s", qsTileInfo.name, getString(R.string.tile_state_on));
                    newIcon = createIcon(qsTileInfo.iconId);
                    newState = Tile.STATE_ACTIVE;

                } else {
                    newLabel = String.format(Locale.US, "%s %s", qsTileInfo.name, getString(R.string.tile_state_off));
                    newIcon = createIcon(qsTileInfo.iconId);
                    newState = Tile.STATE_INACTIVE;
                }
            }
            // createIcon returns null for a null or unresolvable icon tag, so the launcher icon
            // stands in.
            if (newIcon == null){
                newIcon = Icon.createWithResource(getApplicationContext(),
                        R.drawable.ic_launcher);
            }

            tile.setLabel(newLabel);
            tile.setIcon(newIcon);
            tile.setState(newState);
            // setLabel, setIcon and setState only change the Tile object; updateTile pushes them
            // to the system UI.
            tile.updateTile();

        }
    }

    /**
     * Does nothing when the tile or the matching entry is missing; otherwise shows the entry name
     * and icon with STATE_INACTIVE, whatever the stored state is.
     */
    public void initTile(Tile tile, QSTile qsTileInfo) {
        if (tile != null && qsTileInfo != null) {

            String label = String.format(Locale.US, "%s %s", qsTileInfo.name, getString(R.string.empty_string));
            int state = Tile.STATE_INACTIVE;
            Icon icon = createIcon(qsTileInfo.iconId);
            if (icon == null){
                icon = Icon.createWithResource(getApplicationContext(),
                        R.drawable.ic_launcher);
            }

            tile.setLabel(label);
            tile.setIcon(icon);
            tile.setState(state);
            tile.updateTile();

        }
    }


    /**
     * return stored tile state (on or off)
     */
    public boolean getServiceStatus(String key) {
        return SettingsManager.getInstance(getBaseContext()).getQSTileState(key);

    }

    /**
     * toggle the stored tile state and return the new state
     */
    public boolean getAndSetServiceStatus(String key) {
        boolean newStatus = SettingsManager.getInstance(getBaseContext()).getQSTileState(key);
        if (!newStatus){
            newStatus=true;
        }else {
            newStatus = false;
        }

        // Saved before returning, so the next getServiceStatus call or onStartListening redraw
        // reads the toggled value.
        SettingsManager.getInstance(getBaseContext()).setQSTileState(key, newStatus);
        return newStatus;
    }


    /**
     * Loads the class named by serviceClassName, which is the service's own class name. It reports
     * true only for COMPONENT_ENABLED_STATE_ENABLED, so a component left at its manifest default
     * state, or a name that does not load, reads as false.
     */
    public boolean getTileStatus(String serviceClassName) {

        boolean qsTileEnabled = false;
        Class<?> dynamicClass = null;
        try {
            dynamicClass = Class.forName(serviceClassName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if( dynamicClass != null) {

            ComponentName componentName = new ComponentName(getBaseContext(), dynamicClass);
            int state = getBaseContext().getPackageManager().getComponentEnabledSetting(componentName);
            if( state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED){
                qsTileEnabled = true;
            }
        }
        return qsTileEnabled;

    }


    public Icon createIcon(String iconResTag)
    {
        Icon icon = null;
        if (iconResTag != null){
            try {

                if (iconResTag.startsWith("/") || iconResTag.startsWith("file://")){
                    Bitmap resizedBitmap =  BitmapUtils.decodeSampledBitmapFromFile(iconResTag);
                    icon = Icon.createWithBitmap(resizedBitmap);
                } else {
                    int  iconResId = R.mipmap.class.getDeclaredField(iconResTag).getInt(null);
                    icon = Icon.createWithResource(getBaseContext(), iconResId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return icon;

    }


    /**
     * Picks the on or off side of the entry from isOn and runs each configured action in a fixed
     * order. Device code runs when both device and code are set, then the macro, then the Tasker
     * task. Example: isOn true with only onMacroUUID set starts just that macro. A null entry does
     * nothing.
     */
    public void executeCommnad(boolean isOn, QSTile qsTile)
    {
        if ( qsTile != null){

            boolean deviceCode = false;
            boolean macro = false;
            boolean taskerTask = false;

            if (isOn)
            {
                if (qsTile.onDeviceInfo != null && qsTile.onCodeInfo != null) {
                    deviceCode = true;
                }
            }
            else
            {
                if (qsTile.offDeviceInfo != null && qsTile.offCodeInfo != null) {
                    deviceCode = true;
                }
            }

            if (isOn)
            {
                if (qsTile.onMacroUUID != null) {
                    macro = true;
                }
            }
            else
            {
                if (qsTile.offMacroUUID != null) {
                    macro = true;
                }
            }

            if (isOn)
            {
                if (qsTile.onTaskerTaskUUID != null) {
                    taskerTask = true;
                }
            }
            else
            {
                if (qsTile.offTaskerTaskUUID != null) {
                    taskerTask = true;
                }
            }

            if (deviceCode)
            {
                if (isOn){
                    executeCode(qsTile.onDeviceInfo, qsTile.onCodeInfo);
                }
                if (!isOn){
                    executeCode(qsTile.offDeviceInfo, qsTile.offCodeInfo);
                }

            }


            if (macro)
            {
                if (isOn){
                    executeMacro(qsTile.onMacroUUID);
                }
                if (!isOn){
                    executeMacro(qsTile.offMacroUUID);
                }
            }

            if (taskerTask)
            {
                if (isOn){
                    executeTaskerTask(qsTile.onTaskerTaskUUID);
                }
                if (!isOn){
                    executeTaskerTask(qsTile.offTaskerTaskUUID);
                }
            }
        }
    }

    /**
     * Shows an error toast and returns if either argument is missing; otherwise sends the code on
     * a new thread, so the tile callback returns without waiting for the send.
     */
    protected void executeCode(final DeviceInfo deviceInfo, final CodeInfo codeInfo)
    {

        if (deviceInfo == null) {
            showToastInMainThread(getBaseContext(), getString(R.string.validation_please_select_device), false);
            return;
        }

        if (codeInfo == null) {
            showToastInMainThread(getBaseContext(), getString(R.string.validation_please_select_valid_code), false);
            return;
        }

        new Thread(new Runnable() {
            public void run() {
                BaseBroadcastReceiver.send(getBaseContext(), deviceInfo, codeInfo, true, true, false);
            }
        }).start();
    }


    /**
     * Looks up the macro by UUID. When found, it shows a success toast with the macro name and
     * hands the UUID to MacroService, naming the running tile class as the executor.
     */
    protected void executeMacro(String macroUUID){

        Macro macro = DataManager.getInstance().getMacroByUUID( macroUUID);
        String status;
        if (macro == null)
        {
            showToastInMainThread( getBaseContext(), getString(R.string.validation_please_select_valid_macro), false);
            return;
        }

        status = getString(R.string.executing_scene, macro.name);
        showToastInMainThread( getBaseContext(), status, true);

        Intent intent = new Intent( this, MacroService.class);
        intent.putExtra(MacroService.EXTRA_MACRO_UUID, macroUUID);
        intent.putExtra(MacroService.EXTRA_EXECUTED_BY, getClass().getSimpleName());
        startService(intent);

    }


    /**
     * Checks that the task exists and shows a success toast before delegating with no light state;
     * the static overload looks the task up again and reports its own failures.
     */
    protected void executeTaskerTask(String taskerTaskUUID){

        TaskerTask taskerTask = DataManager.getInstance().getTaskerTaskByUUID(taskerTaskUUID);
        String status;
        if (taskerTask == null)
        {
            showToastInMainThread( getBaseContext(), getString(R.string.validation_please_select_valid_tasker_task), false);
            return;
        }

        status = getString(R.string.executing_tasker_task, taskerTaskUUID);
        showToastInMainThread( getBaseContext(), status, true);
        executeTaskerTask(taskerTaskUUID,  null);
    }


    /**
     * Instance shortcut that passes a null activity to the static overload.
     */
    public boolean executeTaskerTask(String taskerTaskUUID, DeviceState lightState)
    {
        return executeTaskerTask(null,  taskerTaskUUID,  lightState);
    }

    /**
     * Returns true only after the Tasker intent is broadcast. A non-null status string from
     * TaskerIntent.testStatusString, or an unknown task UUID, is logged, shown as an error and
     * published over MQTT, and the method then returns false.
     */
    public static boolean executeTaskerTask(BaseActivity activity, String taskerTaskUUID, DeviceState lightState)
    {
        Context appContext = PluginApplication.getAppContext();
        boolean success = false;
        String message;

        message = TaskerIntent.testStatusString( appContext);
        if (message != null){
            Logger.e(message);
            showToastInMainThread( appContext, message, false);
            MQTTUtils.publishMQTTErrorMessage(message);

        }
        else
        {
            TaskerTask taskerTask = DataManager.getInstance().getTaskerTaskByUUID(taskerTaskUUID);

            if (taskerTask == null)
            {
                message = appContext.getString(R.string.invalid_tasker_task, taskerTaskUUID );
                Logger.e(message);
                showToastInMainThread( appContext, message, false);
                MQTTUtils.publishMQTTErrorMessage(message);
            }
            else
            {
                TaskerIntent ti = new TaskerIntent(taskerTaskUUID);
                ti.addLocalVariable("%requester", "RM Plugin");

                // Light values become Tasker local variables only when a light state is given; the
                // tile path passes null, so only %requester is set there.
                if (lightState!=null) {
                    ti.addLocalVariable("%on", String.valueOf(lightState.isOn()));
                    ti.addLocalVariable("%bri", String.valueOf(lightState.getBri()));
                    // The normalized variable carries the raw brightness value unchanged, the same
                    // as %bri; the percent variable is that value as a percentage of 255.
                    ti.addLocalVariable("%bri_normalized", String.valueOf(lightState.getBri()));
                    ti.addLocalVariable("%bri_percent", String.valueOf(lightState.getBriPercent()));
                    ti.addLocalVariable("%hue", String.valueOf(lightState.getHue()));
                    ti.addLocalVariable("%sat", String.valueOf(lightState.getSat()));
                    ti.addLocalVariable("%ct", String.valueOf(lightState.getCt()));

                    // These text fields are added only when present, so a missing value leaves its
                    // variable undefined rather than holding null.
                    if (lightState.getEffect()!=null) ti.addLocalVariable("%effect", lightState.getEffect());
                    if (lightState.getAlert()!=null) ti.addLocalVariable("%alert", lightState.getAlert());
                    if (lightState.getColormode()!=null) ti.addLocalVariable("%colormode", lightState.getColormode());

                }

                message = "Tasker task '"+taskerTaskUUID+"' is triggered";
                MQTTUtils.publishMQTTLogMessage(message);
                appContext.sendBroadcast(ti);

                success = true;
            }

        }

        return success;
    }

    /**
     * Reads the tile list cached under QSTileListActivity.QS_TILE_LIST_KEY, deserialized through
     * the Gson TypeToken, and returns the entry whose uuid equals serviceKey. The loop scans the
     * whole list, so with duplicate uuids the last one wins; a missing list or no match returns
     * null.
     */
    public QSTile findQSTile(String serviceKey){


        QSTile qsTile = null;
        ArrayList<QSTile> mQSTileArray = CacheManager.getListCacheData(QSTileListActivity.QS_TILE_LIST_KEY, new TypeToken<ArrayList<QSTile>>(){}.getType() );

        if (mQSTileArray != null){
            for (QSTile tmpQSTileEntry : mQSTileArray)
            {
                if (tmpQSTileEntry.uuid.equals( serviceKey) )
                {
                    qsTile = tmpQSTileEntry;
                }
            }
        }
        return qsTile;
    }

    /**
     * Redraws from the stored state; a missing entry leaves the tile untouched because updateTile
     * skips a null entry.
     */
    public void onStartListening(String serviceKey, Tile tile) {

        QSTile qsTile = findQSTile(serviceKey);

        updateTile( serviceKey, tile, qsTile, false);

    }

    public void onTileAdded(String serviceKey, Tile tile) {


        QSTile qsTile = findQSTile(serviceKey);
        initTile( tile, qsTile );

    }


    /**
     * Example: a stored state of false runs the on actions, then updateTile flips the stored state
     * to true and shows the on label. Running the actions before the toggle is what keeps the
     * stored value meaning the old state here. Nothing happens when no entry matches.
     */
    public void onClick(String serviceKey, Tile tile)
    {

        QSTile qsTile = findQSTile(serviceKey);
        if ( qsTile != null) {
            boolean serviceStatus = getServiceStatus(serviceKey);
            executeCommnad(!serviceStatus, qsTile);
            updateTile( serviceKey, tile, qsTile, true);
        }
    }

    //===================================================================
    private static void showToastInMainThread (final Context context, final String message, final boolean isSuccess){


        // Success messages are dropped early only when toasts and notifications are both off; an
        // error message is still posted, and then shows nothing if both are off.
        final boolean settingsToast = SettingsManager.getInstance(context).getToastSetting();
        final boolean wearNotify = SettingsManager.getInstance(context).getNotifySetting();
        if (!settingsToast && isSuccess && !wearNotify)
            return;

        // Posting to the main looper lets this be called from any thread, since toasts need a
        // thread with a looper.
        Handler mainHandler = new Handler(context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (isSuccess) {
                    if (settingsToast) {
                        ToastUtil.showToastMessageWithSuperToast(context, message);
                    }
                    if (wearNotify) {
                        ToastUtil.showNotification(context, message);
                    }
                } else {

                    if (settingsToast) {
                        ToastUtil.showErrorMessageWithSuperToast(context, message, "QuickSettingTile");
                    }
                    if (wearNotify) {
                        ToastUtil.showErrorNotification(context, message);
                    }

                }

            }
        };
        mainHandler.post(myRunnable);
    }


}
