package us.renlavex.tasker;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.example.broadlinksdkdemo.BroadlinkAPIAuth;
import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import devices.LoopbackDevices;
import devices.StandInDevice;
import us.renlavex.tasker.managers.SettingsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widget shows its stored title, and a tap sends its stored code to the stand-in
 * device.
 */
@RunWith(RobolectricTestRunner.class)
public class AppWidgetTest {
    private static final String IR_CODE = "2600140000011e9413121312131213121312131200";

    private StandInDevice remote;

    @After
    public void tearDown() {
        if (remote != null) remote.stop();
    }

    @Test
    public void widgetShowsItsTitleAndATapSendsItsCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = LoopbackDevices.pointSettingsAtLoopback(app);
        SettingsManager settings = SettingsManager.getInstance(app);
        remote = new StandInDevice(StandInDevice.RM2, "34:EA:34:02:00:01", "Remote", BroadlinkAPIAuth.initialKey);
        remote.start(port);

        DeviceInfo deviceInfo = LoopbackDevices.deviceInfo(remote, remote.name);

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(AppWidget.class, R.layout.app_widget);
        settings.saveWidgetSetting(widgetId, "TV power", "no_such_icon", deviceInfo, new CodeInfo("TV power", IR_CODE, null, "TV"));
        new AppWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[]{widgetId});

        View view = widgets.getViewFor(widgetId);
        assertEquals("TV power", ((TextView) view.findViewById(R.id.widget_title)).getText().toString());

        view.findViewById(R.id.widget_root).performClick();
        long end = System.currentTimeMillis() + 10000;
        while (remote.getLastSentCode() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // the device pads the code to whole blocks
        assertTrue(remote.getLastSentCode().toLowerCase().startsWith(IR_CODE));
    }
}
