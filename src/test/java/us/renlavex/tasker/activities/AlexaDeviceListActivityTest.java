/*
 * Stores one AlexaDevice before each test and checks both screens that list stored devices. The
 * list screen opens the editor with or without a uuid extra, and the picker finishes at once with
 * the tapped device's uuid as its result.
 */
package us.renlavex.tasker.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.AlexaDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stored Alexa devices: the list opening the editor, and the picker returning a uuid.
 */
@RunWith(RobolectricTestRunner.class)
public class AlexaDeviceListActivityTest {
    private AlexaDevice lamp;

    @Before
    public void setUp() {
        lamp = new AlexaDevice();
        lamp.name = "Lamp";
        // The tests expect this device at row 0 of each list.
        DataManager.getInstance().addOrUpdateAlexaDevice(lamp);
    }

    @Test
    public void tapOpensTheDeviceAndAddOpensANewOne() {
        AlexaDeviceListActivity list = Robolectric.buildActivity(AlexaDeviceListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AlexaDeviceListActivity.class)).setup().get();

        ListView listView = (ListView) list.findViewById(R.id.lvAlexaDevices);
        // Tapping a row starts AlexaDeviceActivity with that device's uuid; the shadow captures
        // the intent instead of starting the activity.
        shadowOf(listView).performItemClick(0);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(AlexaDeviceActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(lamp.uuid, edit.getStringExtra("alexaDeviceUUID"));

        // Add starts the same editor with no uuid extra, which makes it a new device.
        list.findViewById(R.id.btnAddAlexaDevice).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(AlexaDeviceActivity.class.getName(), add.getComponent().getClassName());
        assertFalse(add.hasExtra("alexaDeviceUUID"));
    }

    @Test
    public void pickerReturnsTheChosenUuid() {
        SelectAlexaDeviceActivity picker = Robolectric.buildActivity(SelectAlexaDeviceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectAlexaDeviceActivity.class)).setup().get();

        // A single tap is enough: the picker returns and finishes without any confirm step.
        shadowOf((ListView) picker.findViewById(R.id.lvAlexaDevices)).performItemClick(0);

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The uuid comes back under a different extra key from the one the list uses for the
        // editor.
        assertEquals(lamp.uuid, shadowOf(picker).getResultIntent().getStringExtra("BUNDLE_EXTRA_STRING_ALEXA_UUID"));
    }
}
