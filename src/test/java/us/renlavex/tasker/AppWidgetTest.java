package us.renlavex.tasker;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.broadlinksdkdemo.BroadlinkAPIAuth;
import com.example.broadlinksdkdemo.CodeInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import devices.LoopbackDevices;
import devices.StandInDevice;
import us.renlavex.tasker.activities.EditActivity;
import us.renlavex.tasker.activities.share.ShareWidgetActivity;
import us.renlavex.tasker.managers.DataManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.renlavex.tasker.Polling.waitFor;

/**
 * A home-screen widget configured on the edit screen shows its title, a tap sends its code to the
 * stand-in device, and the share-widget picker lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppWidgetTest {
    /**
     * Lower-case hex, because the received code is lowercased before the prefix check.
     */
    private static final String IR_CODE = "2600140000011e9413121312131213121312131200";

    private StandInDevice remote;

    @After
    public void tearDown() {
        if (remote != null) remote.stop();
    }

    @Test
    public void configuredWidgetShowsItsTitleATapSendsItsCodeAndTheSharePickerListsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = LoopbackDevices.pointSettingsAtLoopback(app);
        remote = new StandInDevice(StandInDevice.RM2, "34:EA:34:02:00:01", "Remote", BroadlinkAPIAuth.initialKey);
        remote.start(port);
        // Stored before the edit screen opens, so it is the first row of the code list.
        DataManager.getInstance().addOrUpdateCodeInfo(new CodeInfo("TV power", IR_CODE, null, "TV"));

        // the launcher places the widget and opens its configure screen
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(AppWidget.class, R.layout.app_widget);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, EditActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, configure).setup().get();
        // the remote the screen's LAN probe found and its one code are the lists' first rows
        ListView devices = (ListView) edit.findViewById(R.id.lvDevices);
        // The probe answers on another thread; waitFor runs the main looper between looks so the
        // list adapter can fill.
        waitFor("the LAN probe", () -> devices.getCount() > 0);
        devices.performItemClick(null, 0, 0);
        ((ListView) edit.findViewById(R.id.lvCodes)).performItemClick(null, 0, 0);
        edit.findViewById(R.id.btnDone).performClick();
        // A configure screen has to return RESULT_OK with the same widget id for the launcher to
        // keep the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals(widgetId, shadowOf(edit).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        View view = widgets.getViewFor(widgetId);
        assertEquals("TV power", ((TextView) view.findViewById(R.id.widget_title)).getText().toString());

        view.findViewById(R.id.widget_root).performClick();
        // The send runs off the main thread, so the test polls instead of asserting at once.
        waitFor("the code at the device", () -> remote.getLastSentCode() != null);
        // the device pads the code to whole blocks
        assertTrue(remote.getLastSentCode().toLowerCase().startsWith(IR_CODE));

        ListView picker = (ListView) Robolectric.buildActivity(ShareWidgetActivity.class).setup().get().findViewById(R.id.list_share_picker);
        // The picker's adapter holds plain title strings.
        assertEquals("TV power", picker.getAdapter().getItem(0));
    }
}
