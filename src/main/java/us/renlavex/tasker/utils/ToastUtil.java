/*
 * Every public method ends in showToast or notify. Success goes to a short toast and an info
 * notification; failure goes to a long toast and an error notification, and its text is also
 * logged. report reads the toast and notify settings on the calling thread and does the showing on
 * the main looper. Each notification gets a fresh id from a shared counter.
 */
package us.renlavex.tasker.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicInteger;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.SettingsManager;

/**
 * Toasts and notifications for the user. Callable from any thread: a toast is always shown on the
 * main thread.
 */
public class ToastUtil {
    private static final String LOG_TAG = "ToastUtil";
    private static final String CHANNEL_ID = "rm_plugin_messages";
    /**
     * The first notification gets 1001 and the id rises by one each time, so a new notification
     * does not replace an earlier one.
     */
    private static final AtomicInteger sNotificationId = new AtomicInteger(1000);

    public static void showToastMessageWithSuperToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showErrorMessageWithSuperToast(Context context, String message, String tag) {
        // String.valueOf logs a null message as the text null; showToast then skips it.
        Log.e(tag != null ? tag : LOG_TAG, String.valueOf(message));
        showToast(context, message, Toast.LENGTH_LONG);
    }

    public static void showNotification(Context context, String message) {
        notify(context, context.getString(R.string.app_name), message, android.R.drawable.ic_dialog_info);
    }

    public static void showErrorNotification(Context context, String message) {
        notify(context, context.getString(R.string.app_name), message, android.R.drawable.stat_notify_error);
    }

    /**
     * Reports an outcome as the settings say, on the main thread: a toast when the toast setting is
     * on (or always, when asked), a notification when the notify setting is on.
     */
    public static void report(final Context context, final String message, final boolean isSuccess,
                              boolean alwaysToast, final String tag) {
        SettingsManager settings = SettingsManager.getInstance(context);
        // alwaysToast forces the toast even with the setting off; nothing overrides the notify
        // setting.
        final boolean toast = settings.getToastSetting() || alwaysToast;
        final boolean notify = settings.getNotifySetting();
        // Runs on the main thread, so the showToast call inside it shows the toast directly
        // without a second post.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isSuccess) {
                    if (toast) showToastMessageWithSuperToast(context, message);
                    if (notify) showNotification(context, message);
                } else {
                    if (toast) showErrorMessageWithSuperToast(context, message, tag);
                    if (notify) showErrorNotification(context, message);
                }
            }
        });
    }

    private static void showToast(final Context context, final String message, final int duration) {
        if (context == null || message == null) {
            return;
        }

        // Uses the application context when there is one, so the toast holds no reference to the
        // caller's context.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, message, duration).show();
            }
        };

        // Toasts are shown from the main looper; other threads post the work there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    private static void notify(Context context, String title, String message, int icon) {
        if (context == null || message == null) {
            return;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification needs a channel. It is created again on each call with
            // the same id and is titled with the app name.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        builder.setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setAutoCancel(true);

        manager.notify(sNotificationId.incrementAndGet(), builder.build());
    }
}
