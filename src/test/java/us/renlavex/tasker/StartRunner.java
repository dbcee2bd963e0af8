package us.renlavex.tasker;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.example.broadlinksdkdemo.BroadlinkAPIAuth;
import com.example.broadlinksdkdemo.CodeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import devices.LoopbackDevices;
import devices.StandInDevice;
import us.renlavex.tasker.activities.AbstractPluginActivity;
import us.renlavex.tasker.activities.EditActivity;
import us.renlavex.tasker.managers.DataManager;

import static org.robolectric.Shadows.shadowOf;
import static us.renlavex.tasker.Polling.waitFor;

/**
 * The start: runs the app in Robolectric, its host here, doing only the host's (Tasker's) part.
 * It starts a stand-in remote on 127.0.0.1, opens the plug-in's edit screen as Tasker does, picks
 * the device and a stored code, saves, fires the returned bundle at the plug-in's receiver, and
 * prints what the device received. A picture of the edit screen goes to target/start-edit-screen.png.
 * Run it with the README's start command; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRunner {
    private static final String CODE = "26000c001e0d0d1e1e0d0d1e0d000d05";

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = LoopbackDevices.pointSettingsAtLoopback(app);

        StandInDevice remote = new StandInDevice(StandInDevice.RM2, "34:EA:34:AA:00:01", "Living room RM", BroadlinkAPIAuth.initialKey);
        remote.start(port);
        System.out.println("[start] stand-in remote '" + remote.name + "' " + remote.getMacString() + " on 127.0.0.1:" + port);
        DataManager.getInstance().addOrUpdateCodeInfo(new CodeInfo("TV power", CODE, null, "TV"));

        try {
            // Tasker opens the plug-in's edit screen
            Intent edit = new Intent(AbstractPluginActivity.ACTION_EDIT_SETTING).setClass(app, EditActivity.class);
            edit.putExtra(AbstractPluginActivity.EXTRA_STRING_BREADCRUMB, "Tasker > Send code");
            EditActivity activity = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
            ListView devices = (ListView) activity.findViewById(R.id.lvDevices);
            waitFor(() -> devices.getAdapter().getCount() > 0);
            System.out.println("[start] edit screen '" + activity.getTitle() + "' lists " + devices.getAdapter().getCount() + " device(s) found on the LAN");

            // Advancing the looper clock by 100 ms lets delayed posts run before the clicks, and
            // again before the picture, so the screen is drawn settled.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            devices.performItemClick(null, 0, 0);
            ListView codes = (ListView) activity.findViewById(R.id.lvCodes);
            codes.performItemClick(null, 0, 0);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            // Ends any running drawable transitions so the picture shows final states rather than
            // a mid-animation frame.
            activity.getWindow().getDecorView().jumpDrawablesToCurrentState();
            writePicture(activity, new File("target/start-edit-screen.png"));

            activity.findViewById(R.id.btnDone).performClick();
            // Without RESULT_OK there is no bundle worth firing, so the run stops here.
            if (shadowOf(activity).getResultCode() != Activity.RESULT_OK) {
                throw new AssertionError("the edit screen returned no result");
            }
            Intent result = shadowOf(activity).getResultIntent();
            Bundle bundle = result.getBundleExtra(AbstractPluginActivity.EXTRA_BUNDLE);
            System.out.println("[start] saved, blurb: " + result.getStringExtra(AbstractPluginActivity.EXTRA_STRING_BLURB));

            // later Tasker fires the stored bundle at the plug-in's receiver
            Intent fire = new Intent(AbstractPluginActivity.ACTION_FIRE_SETTING).setPackage(app.getPackageName());
            fire.putExtra(AbstractPluginActivity.EXTRA_BUNDLE, bundle);
            // The fire intent names only the action and the package, so it goes to whichever
            // receiver the manifest registers for that action.
            app.sendBroadcast(fire);
            // Broadcast receivers run on the main looper, so idling it delivers the intent before
            // the poll for the code.
            shadowOf(Looper.getMainLooper()).idle();
            waitFor(() -> remote.getLastSentCode() != null);
            // All codes received are printed, so an extra or repeated send shows up.
            System.out.println("[start] the device received: " + remote.getSentCodes());
            System.out.println("[start] picture of the edit screen: target/start-edit-screen.png");
        } finally {
            remote.stop();
        }
    }

    /**
     * Draws the decor view into an ARGB bitmap of its laid-out size and writes it as a PNG.
     */
    private static void writePicture(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The Config qualifiers fix that size: 360 by 640 dp at xhdpi's factor of two is 720 by
        // 1280 pixels when the window fills the screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/ when it is absent; the stream would fail without it.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
