package us.renlavex.tasker.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.example.broadlinksdkdemo.DeviceInfo;
import com.example.broadlinksdkdemo.RawReceiveModel;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import us.renlavex.tasker.R;
import us.renlavex.tasker.activities.BaseActivity;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.MacroCommand;
import us.renlavex.tasker.receiver.BaseBroadcastReceiver;
import us.renlavex.tasker.utils.ToastUtil;

/**
 * Runs a stored macro: started with the String extras "MacroServiceUUID" (the macro) and
 * "MacroServiceExecutedBy" (who asked, for the log). Each start runs its macro's commands in order
 * on a worker thread, each after its delay; the service stops itself when the last run is done.
 */
public class MacroService extends Service {

    public static final String EXTRA_MACRO_UUID = "MacroServiceUUID";
    public static final String EXTRA_EXECUTED_BY = "MacroServiceExecutedBy";

    private Handler mMainHandler;
    // Touched only on the main thread.
    private int mRunningMacros = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra passes null on to runMacro.
        final String macroUUID = intent != null ? intent.getStringExtra(EXTRA_MACRO_UUID) : null;
        final String executedBy = intent != null ? intent.getStringExtra(EXTRA_EXECUTED_BY) : null;

        // Counted before the worker starts, so the count can't reach zero while a run is still
        // pending.
        mRunningMacros++;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runMacro(macroUUID, executedBy);
                } finally {
                    // In finally, so a run that throws still lets the service stop. Changing the
                    // count on the main thread means it needs no lock.
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mRunningMacros--;
                            // Stopping only at zero keeps the service alive while any macro still
                            // runs.
                            if (mRunningMacros == 0) {
                                stopSelf();
                            }
                        }
                    });
                }
            }
        }, "MacroService").start();

        // Not sticky: a macro killed mid-run is not replayed after a restart.
        return START_NOT_STICKY;
    }

    /**
     * Looks the macro up and runs its commands one after the other; returns the number of commands
     * that failed, or -1 when there is no such macro.
     */
    protected int runMacro(String macroUUID, String executedBy) {
        Macro macro = DataManager.getInstance().getMacroByUUID(macroUUID);
        if (macro == null) {
            String message = getString(R.string.macros_macro_not_found, String.valueOf(macroUUID));
            Logger.e(message + " (executed by " + executedBy + ")");
            ToastUtil.report(getApplicationContext(), message, false, false, "MacroService");
            return -1;
        }

        Logger.d("MacroService: running macro '" + macro.name + "' for " + executedBy);
        // A copy, so changes to the stored list during the run don't change what runs.
        List<MacroCommand> commands = macro.list != null ? new ArrayList<>(macro.list) : new ArrayList<MacroCommand>();
        int failed = 0;
        for (MacroCommand command : commands) {
            // Skipped without delay and not counted as failed, yet still included in the total
            // reported.
            if (command == null) {
                continue;
            }
            // The delay comes before its command, so the first command waits too.
            sleepDelay(command.delay_time);
            if (!executeCommand(command)) {
                failed++;
            }
        }

        if (failed == 0) {
            ToastUtil.report(getApplicationContext(), getString(R.string.macros_macro_done, macro.name, commands.size()), true, false, "MacroService");
        } else {
            ToastUtil.report(getApplicationContext(), getString(R.string.macros_macro_failed, macro.name, failed, commands.size()), false, false, "MacroService");
        }
        return failed;
    }

    private boolean executeCommand(MacroCommand command) {
        if (command.deviceInfo != null && command.codeInfo != null) {
            // The stored copy knows the device's current address (a shared macro carries the sender's).
            DeviceInfo deviceInfo = DataManager.getInstance().getNewerCachedDeviceInfo(command.deviceInfo);
            // Called on this worker thread, send() sends right away and returns the device's result.
            RawReceiveModel result = BaseBroadcastReceiver.send(this, deviceInfo, command.codeInfo, false, true, false);
            // Null would mean send ran on another thread; that counts as a failure.
            return result != null && !result.hasError();
        } else if (command.taskerTaskUUID != null) {
            return BaseActivity.executeTaskerTask(null, command.taskerTaskUUID, null);
        }
        Logger.e("MacroService: a command with nothing to run");
        return false;
    }

    private void sleepDelay(long delayMillis) {
        // A zero or negative delay runs the command at once.
        if (delayMillis <= 0) {
            return;
        }
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            // The flag is set again, so every later sleep throws at once and the remaining
            // commands run without their delays.
            Thread.currentThread().interrupt();
        }
    }
}
