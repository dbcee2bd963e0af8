/*
 * Runs the quick-settings tile list screen under Robolectric and checks two behaviours. On first
 * start it writes twenty default tiles to the cache and sets a flag marking them created, and a
 * later start shows the stored tiles instead of new ones. The row menu toggles the matching tile
 * service component between enabled and disabled. The menu is reached only through a real swipe of
 * MotionEvents sent to the ListView, which needs a laid-out list; the gesture helper idles the
 * looper before measuring rows.
 */
package us.renlavex.tasker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.CacheManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.QSTile;
import us.renlavex.tasker.service.qstileservice.QuickSettingService1;
import us.renlavex.tasker.service.qstileservice.QuickSettingService20;
import us.renlavex.tasker.service.qstileservice.QuickSettingService3;

@RunWith(RobolectricTestRunner.class)
public class QSTileListActivityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    private QSTileListActivity start() {
        // visible() attaches the activity's window so the list gets a width and laid-out rows,
        // which the gesture helpers measure.
        return Robolectric.buildActivity(QSTileListActivity.class,
                new Intent(mContext, QSTileListActivity.class)).setup().visible().get();
    }

    @Test
    public void firstStartCreatesTheTwentyTilesOnce() {
        start();
        ArrayList<QSTile> tiles = CacheManager.getListCacheData(QSTileListActivity.QS_TILE_LIST_KEY,
                new TypeToken<ArrayList<QSTile>>() {}.getType());
        assertEquals(20, tiles.size());
        // Each tile's uuid is its service's class name, in order, so index 0 is service 1 and
        // index 19 is service 20.
        assertEquals(QuickSettingService1.class.getName(), tiles.get(0).uuid);
        assertEquals(QuickSettingService20.class.getName(), tiles.get(19).uuid);
        assertTrue(SettingsManager.getInstance(mContext).isQSTileInit());

        // The renamed first tile must survive the second start, which shows the init flag keeps
        // the defaults from being written again.
        tiles.get(0).name = "Lamp";
        CacheManager.saveListCacheData(QSTileListActivity.QS_TILE_LIST_KEY, tiles);
        QSTileListActivity again = start();
        assertEquals(20, again.mAdapter.getCount());
        assertEquals("Lamp", again.mAdapter.getItem(0).name);
    }

    @Test
    public void menuItemEnablesThenDisablesTheTileComponent() {
        // The tile was left ON by its service; that state must not decide the toggle.
        String uuid = QuickSettingService3.class.getName();
        SettingsManager.getInstance(mContext).setQSTileState(uuid, true);
        QSTileListActivity activity = start();
        ComponentName component = new ComponentName(mContext, QuickSettingService3.class);
        PackageManager pm = mContext.getPackageManager();

        // Position 2 is the third tile, which the order checked in the first test makes
        // QuickSettingService3.
        tapMenuButton(activity.listView, 2);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(component));
        assertEquals(mContext.getString(R.string.txt_enabled), statusOfRow(activity.listView, 2));
        // The stored on/off state is still true after enabling the component.
        assertTrue(SettingsManager.getInstance(mContext).getQSTileState(uuid));

        tapMenuButton(activity.listView, 2);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(component));
        assertEquals(mContext.getString(R.string.txt_disabled), statusOfRow(activity.listView, 2));
    }

    /** Swipes the row to the left, then taps the first button of the menu that opened. */
    private static void tapMenuButton(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts only the rows on screen, so the adapter position is shifted by the
        // first visible position.
        ViewGroup row = (ViewGroup) list.getChildAt(position - list.getFirstVisiblePosition());
        // Example: on a list 400 px wide the finger goes down at 320, moves to 220, and lifts at
        // 120, a 200 px swipe to the left through the middle of the row.
        float x = list.getWidth() * 0.8f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x - 200, y, 0));
        // The menu is taken as the row's last child. Its visibility check makes the test fail here
        // if the swipe did not open it.
        ViewGroup menu = (ViewGroup) row.getChildAt(row.getChildCount() - 1);
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String statusOfRow(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return ((TextView) row.findViewById(R.id.tvQSTileEnable)).getText().toString();
    }
}
