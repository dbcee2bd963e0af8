package us.renlavex.tasker;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;

import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.receiver.BaseBroadcastReceiver;

/**
 * The home-screen widget: each shows its stored title and icon (a mipmap name or an image file's
 * path), and a tap sends its stored code to its stored device.
 */
public class AppWidget extends AppWidgetProvider {
    public static final String ACTION_WIDGET_CLICK = "us.renlavex.tasker.action.WIDGET_CLICK";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, buildViews(context, appWidgetId));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_WIDGET_CLICK.equals(intent.getAction())) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            sendWidgetCode(context, appWidgetId);
            return;
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            SettingsManager.getInstance(context).removeWidgetSetting(appWidgetId);
        }
    }

    static RemoteViews buildViews(Context context, int appWidgetId) {
        SettingsManager settings = SettingsManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);

        String title = settings.getWidgetTitle(appWidgetId);
        views.setTextViewText(R.id.widget_title, title != null ? title : "");

        String icon = settings.getWidgetIcon(appWidgetId);
        if (icon != null && (icon.startsWith("/") || icon.startsWith("file://"))) {
            Bitmap bitmap = BitmapFactory.decodeFile(icon.replaceFirst("^file://", ""));
            if (bitmap != null) {
                views.setImageViewBitmap(R.id.widget_icon, bitmap);
            }
        } else if (icon != null) {
            int resourceId = context.getResources().getIdentifier(icon, "mipmap", context.getPackageName());
            if (resourceId != 0) {
                views.setImageViewResource(R.id.widget_icon, resourceId);
            }
        }

        Intent clickIntent = new Intent(context, AppWidget.class);
        clickIntent.setAction(ACTION_WIDGET_CLICK);
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent);
        return views;
    }

    private static void sendWidgetCode(Context context, int appWidgetId) {
        SettingsManager settings = SettingsManager.getInstance(context);
        DeviceInfo deviceInfo = settings.getWidgetDeviceInfo(appWidgetId);
        CodeInfo codeInfo = settings.getWidgetCodeInfo(appWidgetId);
        if (deviceInfo == null || codeInfo == null) {
            return;
        }
        DeviceInfo newer = DataManager.getInstance().getNewerCachedDeviceInfo(deviceInfo);
        BaseBroadcastReceiver.send(context.getApplicationContext(), newer != null ? newer : deviceInfo, codeInfo, true, true, false);
    }
}
