/*
 * Exercises QuickSettingService1 under Robolectric against an RM2 StandInDevice that setUp starts
 * on the loopback port. setUp saves one QSTile for that service, with on and off codes aimed at
 * the device, as the cached list under "QS_TILE_LIST_KEY". The tests call onStartListening and
 * onClick directly, as the system would. They then compare the Tile's label and state with the
 * codes the device recorded, in order.
 */
package us.renlavex.tasker.service.qstileservice;

import static org.junit.Assert.assertEquals;
import static us.renlavex.tasker.Polling.waitFor;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.service.quicksettings.Tile;

import com.example.broadlinksdkdemo.BroadlinkAPIAuth;
import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import devices.LoopbackDevices;
import devices.StandInDevice;
import us.renlavex.tasker.managers.CacheManager;
import us.renlavex.tasker.models.QSTile;

/**
 * The tile service as the system drives it, against a stand-in RM device on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseQuickSettingsServiceTest {

    /**
     * Two distinct codes let the test check exactly which one each click sent, and in what order.
     */
    private static final String ON_CODE = "2600040011223344";
    private static final String OFF_CODE = "2600040055667788";

    private Application mApp;
    private StandInDevice mRemote;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        int port = LoopbackDevices.pointSettingsAtLoopback(mApp);
        mRemote = new StandInDevice(StandInDevice.RM2, "34:EA:34:00:0B:01", "Hall remote", BroadlinkAPIAuth.initialKey);
        mRemote.start(port);

        DeviceInfo device = LoopbackDevices.store(mRemote);

        // The tile is bound to the service by the service's class name, so only
        // QuickSettingService1 shows it.
        QSTile tile = new QSTile(mApp, QuickSettingService1.class.getName(), 1);
        tile.name = "Fan";
        tile.iconId = "i200_rm_fan";
        tile.onDeviceInfo = device;
        tile.onCodeInfo = new CodeInfo("Fan on", ON_CODE, null, "Fan");
        tile.offDeviceInfo = device;
        tile.offCodeInfo = new CodeInfo("Fan off", OFF_CODE, null, "Fan");
        ArrayList<QSTile> tiles = new ArrayList<>();
        tiles.add(tile);
        CacheManager.saveListCacheData("QS_TILE_LIST_KEY", tiles);
    }

    @After
    public void tearDown() {
        mRemote.stop();
    }

    @Test
    public void clicksSendOnThenOffAndTheTileFollows() throws Exception {
        // The component is enabled explicitly, so the service does not fall into the unavailable
        // state that the second test covers.
        mApp.getPackageManager().setComponentEnabledSetting(new ComponentName(mApp, QuickSettingService1.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        QuickSettingService1 service = Robolectric.buildService(QuickSettingService1.class).create().get();
        // The Tile is fetched once. The later assertions expect the service to update this same
        // object in place.
        Tile tile = service.getQsTile();

        service.onStartListening();
        // Before any click the tile is off: its label is the name plus " OFF" and its state is
        // inactive.
        assertEquals("Fan OFF", tile.getLabel().toString());
        assertEquals(Tile.STATE_INACTIVE, tile.getState());

        // The first click sends the on code. The test polls until the device records it before
        // reading the label, which by then must say " ON" with the active state.
        service.onClick();
        waitFor(() -> mRemote.getSentCodes().size() >= 1);
        assertEquals(ON_CODE, mRemote.getLastSentCode());
        assertEquals("Fan ON", tile.getLabel().toString());
        assertEquals(Tile.STATE_ACTIVE, tile.getState());

        // A second click toggles back: the device now holds both codes, on first, and the tile
        // returns to " OFF" and inactive.
        service.onClick();
        waitFor(() -> mRemote.getSentCodes().size() >= 2);
        assertEquals(Arrays.asList(ON_CODE, OFF_CODE), mRemote.getSentCodes());
        assertEquals("Fan OFF", tile.getLabel().toString());
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
    }

    @Test
    public void aDisabledComponentShowsTheUnavailableState() {
        QuickSettingService1 service = Robolectric.buildService(QuickSettingService1.class).create().get();
        // as the tile list's disable leaves it (building the service enables it in Robolectric)
        mApp.getPackageManager().setComponentEnabledSetting(new ComponentName(mApp, QuickSettingService1.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        // With the component disabled after the service was built, the label must become the name
        // plus " (disabled)" and the state unavailable.
        service.onStartListening();
        assertEquals("Fan (disabled)", service.getQsTile().getLabel().toString());
        assertEquals(Tile.STATE_UNAVAILABLE, service.getQsTile().getState());
    }
}
