/*
 * Shows the default-IP-address dialog on a Robolectric activity with two address/interface pairs.
 * It then taps the second row and checks two results: the anonymous subclass's onSelected received
 * that row's address, and the dialog closed.
 */
package us.renlavex.tasker.dialog;

import android.app.Activity;
import android.util.Pair;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import us.renlavex.tasker.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web server's network interface dialog (the port dialog is driven from the settings screen in
 * AlexaServiceTest).
 */
@RunWith(RobolectricTestRunner.class)
public class DialogSelectWebServerSettingsTest {
    private Activity activity;
    /**
     * Collects each address passed to onSelected, so a missing, extra or repeated callback shows
     * up as a different list in the final assertEquals.
     */
    private final List<Object> chosen = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void ipAddressDialogCallsBackWithTheTappedAddress() {
        List<Pair<String, String>> addresses = Arrays.asList(new Pair<>("192.0.2.10", "wlan0"), new Pair<>("198.51.100.7", "eth0"));
        new DialogSelectDefaultIpAddress(activity, addresses) {
            @Override
            public void onSelected(String ipAddress) {
                chosen.add(ipAddress);
            }
        }.show();

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView list = dialog.getListView();
        // The shadow list view builds no child rows until populateItems runs, so getChildAt(1)
        // would have nothing to look up without this step.
        shadowOf(list).populateItems();
        assertEquals("eth0", ((TextView) list.getChildAt(1).findViewById(R.id.lblSubtitle)).getText().toString());
        shadowOf(list).performItemClick(1);

        assertEquals(Arrays.asList((Object) "198.51.100.7"), chosen);
        // Selecting an item is expected to dismiss the dialog as well as fire the callback.
        assertFalse(dialog.isShowing());
    }
}
