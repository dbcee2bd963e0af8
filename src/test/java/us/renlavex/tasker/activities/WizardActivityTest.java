package us.renlavex.tasker.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import us.renlavex.tasker.R;
import us.renlavex.tasker.customviews.CustomViewPager;
import us.renlavex.tasker.upnp.AlexaTestBench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.renlavex.tasker.Polling.waitFor;

/**
 * The Alexa wizard against a running AlexaService, with the test playing the Echo on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {
    private AlexaTestBench bench;
    private ActivityController<WizardActivity> controller;
    private WizardActivity wizard;
    private CustomViewPager pager;

    @Before
    public void setUp() throws Exception {
        bench = new AlexaTestBench();
        bench.addPlug("Lamp plug");
        bench.startService();
        // The bench both starts the service and marks it running. The self-check below expects to
        // find one active web server on the loopback address.
        bench.markServiceRunning();

        controller = Robolectric.buildActivity(WizardActivity.class, new Intent(bench.app, WizardActivity.class)).setup();
        wizard = controller.get();
        pager = (CustomViewPager) wizard.findViewById(R.id.wizard_container);
    }

    @After
    public void tearDown() {
        // The countdown test destroys the activity itself; this check keeps tearDown from driving
        // the controller through destroy a second time.
        if (!wizard.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        bench.close();
    }

    @Test
    public void selfCheckPassesThenTheResultNamesTheStepThatDidNotHappen() throws Exception {
        // Four Next taps move from page 0 to page 4, with an idle after each so that the page
        // change settles.
        for (int i = 0; i < 4; i++) {
            wizard.findViewById(R.id.wizard_btn_next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(4, pager.getCurrentItem());
        WizardActivity.PlaceholderFragment selfCheck = (WizardActivity.PlaceholderFragment) page(4);
        assertEquals(wizard.getString(R.string.num_alexa_webservers_active, 1, 1, 1, "127.0.0.1"), selfCheck.txtSubtitle.getText().toString());
        assertEquals(View.VISIBLE, selfCheck.checkmark.getVisibility());
        assertEquals(View.GONE, selfCheck.loadingIcon.getVisibility());

        // the self-check moves on by itself after 5 s; the Echo then never reads the device list
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getCurrentItem() == 5;
            }
        });
        listenAndDiscover();

        // the countdown reads the wall clock: moving its start back stands for the 20 s passing
        Field start = WizardActivity.class.getDeclaredField("mTimerStartTimestamp");
        start.setAccessible(true);
        // 21000 ms back is one second beyond the 20 s countdown, so the wizard's next check finds
        // the time already used up.
        start.setLong(wizard, System.currentTimeMillis() - 21000);

        waitForResultPage();
        assertEquals(wizard.getString(R.string.wizard_step_title_6_failure), text(R.id.section_label));
        // No request for the device list was made, so the failure page names that missing step
        // through wizard_result_not_5e.
        assertEquals(wizard.getString(R.string.wizard_result_not_5e), text(R.id.section_txt));
        assertEquals(wizard.getResources().getColor(R.color.red), ((ColorDrawable) pager.getBackground()).getColor());
    }

    @Test
    public void resultIsSuccessWhenTheEchoDoesAllFourSteps() throws Exception {
        // Jumps straight to page 5 without animation, skipping the self-check and its 5 s delay.
        pager.setCurrentItem(5, false);
        shadowOf(Looper.getMainLooper()).idle();
        listenAndDiscover();
        // The device-list request is the step the first test leaves out; once it is made, the
        // result is success.
        AlexaTestBench.http("GET", bench.url("/api/echo/lights"), null);

        waitForResultPage();
        assertEquals(wizard.getString(R.string.wizard_step_title_6_success), text(R.id.section_label));
        assertEquals(wizard.getResources().getColor(R.color.green), ((ColorDrawable) pager.getBackground()).getColor());
    }

    @Test
    public void leavingTheWizardStopsItsCountdown() throws Exception {
        pager.setCurrentItem(5, false);
        shadowOf(Looper.getMainLooper()).idle();
        // A search from the client starts the countdown, which is shown once the wizard has
        // reacted to it.
        bench.mSearch(50000);
        final TextView countdown = (TextView) wizard.findViewById(R.id.wizard_countdown);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return countdown.getVisibility() == View.VISIBLE;
            }
        });

        controller.pause().stop().destroy();
        // Any tick arriving after destroy would overwrite the emptied text. The sleep is in real
        // time because the countdown reads the wall clock, not the looper's clock.
        countdown.setText("");
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", countdown.getText().toString());
    }

    /** On the listening page, the Echo searches from port 50000 and reads the description. */
    private void listenAndDiscover() throws Exception {
        // The LOCATION header of the search response is the description URL that is fetched next.
        String location = AlexaTestBench.header(bench.mSearch(50000), "LOCATION");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page(5).getView().findViewById(R.id.checkmark_5c).getVisibility() == View.VISIBLE;
            }
        });
        AlexaTestBench.http("GET", location, null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page(5).getView().findViewById(R.id.checkmark_5d).getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(((android.widget.TextView) page(5).getView().findViewById(R.id.textview_4b)).getText().toString().contains("127.0.0.1:50000"));
    }

    private void waitForResultPage() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getCurrentItem() == 6;
            }
        });
    }

    private Fragment page(int index) {
        for (Fragment fragment : wizard.getSupportFragmentManager().getFragments()) {
            // Null entries from getFragments are skipped, but a fragment with no arguments would
            // throw here.
            if (fragment != null && fragment.getArguments().getInt("section_number") == index) {
                return fragment;
            }
        }
        throw new AssertionError("no page " + index);
    }

    private String text(int id) {
        // Reads a text view on the result page, page 6.
        return ((android.widget.TextView) page(6).getView().findViewById(id)).getText().toString();
    }
}
