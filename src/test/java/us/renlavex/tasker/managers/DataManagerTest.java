/*
 * Exercises DataManager persistence by writing devices, codes, macros and Alexa devices through
 * one instance, then reading them back through a new instance. freshDataManager clears the static
 * singletons of DataManager and DatabaseHelper and the ORMLite DAO cache by reflection, so the
 * next getInstance reloads from the database instead of returning cached objects. The device test
 * covers MAC lookup, merge on update and the supported-device filter. The second test covers
 * updates, nested macro commands, lookup by name and UUID, sorting and removal.
 */
package us.renlavex.tasker.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.j256.ormlite.dao.DaoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

import us.renlavex.tasker.db.DatabaseHelper;
import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.MacroCommand;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    /** Drops the store and closes the database, so that what follows reads only what was saved. */
    private static DataManager freshDataManager() throws Exception {
        // sInstance is nulled first so getInstance below has to build a new manager rather than
        // return the one holding in-memory state.
        Field store = DataManager.class.getDeclaredField("sInstance");
        store.setAccessible(true);
        store.set(null, null);

        Field helperField = DatabaseHelper.class.getDeclaredField("sInstance");
        helperField.setAccessible(true);
        DatabaseHelper helper = (DatabaseHelper) helperField.get(null);
        // The helper may not have been created yet; when present, closing it releases the open
        // database before its reference is dropped.
        if (helper != null) {
            helper.close();
        }
        helperField.set(null, null);
        // ORMLite caches DAOs by connection source; clearing the cache keeps the new helper from
        // being handed DAOs bound to the closed one.
        DaoManager.clearCache();
        return DataManager.getInstance();
    }

    /**
     * Sets only the fields the assertions read; every other field keeps its default.
     */
    private static DeviceInfo device(String mac, int typecode, String name, String lanaddr) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.mac = mac;
        deviceInfo.typecode = typecode;
        deviceInfo.name = name;
        deviceInfo.lanaddr = lanaddr;
        return deviceInfo;
    }

    @Test
    public void devicesAreFoundByMacAndMergedOnUpdate() throws Exception {
        DataManager dm = DataManager.getInstance();
        DeviceInfo plug = device("AA:BB:CC:DD:EE:01", 10016, "My plug", "127.0.0.1");
        // Marks the name as user-given, which the later merge is expected to keep over the
        // discovered "SP mini".
        plug.renamed = true;
        dm.addOrUpdateDeviceInfo(plug);
        dm.addOrUpdateDeviceInfo(device("AA:BB:CC:DD:EE:02", 10004, "A1", "127.0.0.1"));

        // found with or without colons, in either case
        assertEquals("My plug", dm.getDeviceInfoWithMac("aabbccddee01").name);
        assertEquals("My plug", dm.getDeviceInfoWithMac("AA:BB:CC:DD:EE:01").name);
        assertNull(dm.getDeviceInfoWithMac("AABBCCDDEE09"));

        // a fresh discovery of the same MAC merges: the user's name stays, the new address and SSID come in
        DeviceInfo seenAgain = device("AA:BB:CC:DD:EE:01", 10016, "SP mini", "127.0.0.3");
        // The first extra argument comes back as the stored ssid "home"; the second is not read
        // back in this test.
        dm.addOrUpdateDeviceInfo(seenAgain, "home", "00:11:22:33:44:55");
        DataManager reread = freshDataManager();
        // Still two rows: the third add used an existing MAC, so it updated that row instead of
        // inserting a new one.
        assertEquals(2, reread.getDeviceArrayList().size());
        DeviceInfo stored = reread.getDeviceInfoWithMac("AABBCCDDEE01");
        assertEquals("My plug", stored.name);
        assertEquals("127.0.0.3", stored.lanaddr);
        assertEquals("home", stored.ssid);
        assertEquals("127.0.0.3", reread.getNewerCachedDeviceInfo(device("AA:BB:CC:DD:EE:01", 10016, null, null)).lanaddr);

        // the A1 sensor counts only for Tasker
        assertEquals(1, reread.getSupportedDeviceArrayList(false).size());
        assertEquals(2, reread.getSupportedDeviceArrayList(true).size());
        DeviceInfo unknown = device("AA:BB:CC:DD:EE:09", 10016, "x", null);
        // For a MAC not in storage, the argument object itself is returned, as assertSame
        // requires.
        assertSame(unknown, reread.getNewerCachedDeviceInfo(unknown));
    }

    @Test
    public void codesMacrosAndAlexaDevicesArePersisted() throws Exception {
        DataManager dm = DataManager.getInstance();

        CodeInfo tv = new CodeInfo("TV power", "2600060000012793", null, "TV");
        CodeInfo amp = new CodeInfo("Amp power", "2600060000012794", null, "Amp");
        dm.addOrUpdateCodeInfo(Arrays.asList(tv, amp));
        // Renaming after the batch add and saving again must update the same row, so the count
        // stays 2, not 3.
        tv.name = "TV on/off";
        dm.addOrUpdateCodeInfo(tv);

        Macro macro = new Macro();
        macro.name = "Movie night";
        MacroCommand command = new MacroCommand();
        command.delay_time = 500;
        command.codeInfo = tv;
        // The command holds a reference to tv, and the reread macro is expected to resolve it back
        // to the same id.
        macro.list.add(command);
        dm.addOrUpdateMacro(macro);

        AlexaDevice lamp = new AlexaDevice();
        lamp.name = "lamp";
        lamp.onMacroUUID = macro.uuid;
        AlexaDevice fan = new AlexaDevice();
        fan.name = "Fan";
        dm.addOrUpdateAlexaDevice(Arrays.asList(lamp, fan));

        DataManager reread = freshDataManager();
        assertEquals(2, reread.getNumberOfCodeInfos());
        assertEquals("TV on/off", reread.getCodeInfoWithId(tv.id).name);
        // Lookup by name ignores case: "movie NIGHT" finds "Movie night".
        assertEquals("Movie night", reread.getMacroByName("movie NIGHT").name);
        Macro storedMacro = reread.getMacroByUUID(macro.uuid);
        assertEquals(1, storedMacro.list.size());
        assertEquals(500, storedMacro.list.get(0).delay_time);
        assertEquals(tv.id, storedMacro.list.get(0).codeInfo.id);
        assertEquals(macro.uuid, reread.getAlexaDeviceByUUID(lamp.uuid).onMacroUUID);
        // sorted by name on request
        assertEquals("Fan", reread.getAlexaDeviceArrayList(true).get(0).name);
        // Unsorted, the list keeps the order of addition, so "lamp" leads; sorted, "Fan" came
        // first, since 'F' precedes 'l' with or without case folding.
        assertEquals("lamp", reread.getAlexaDeviceArrayList(false).get(0).name);

        reread.removeCodeInfo(amp);
        reread.removeAlexaDevice(fan);
        // A third fresh instance shows the removals reached the database and not only the
        // in-memory lists.
        DataManager third = freshDataManager();
        assertNull(third.getCodeInfoWithId(amp.id));
        assertNotNull(third.getCodeInfoWithId(tv.id));
        assertEquals(1, third.getNumberOfAlexaDevices());
        // A null UUID finds nothing rather than throwing.
        assertNull(third.getAlexaDeviceByUUID(null));
    }
}
