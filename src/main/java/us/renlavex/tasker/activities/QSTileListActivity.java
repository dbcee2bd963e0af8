/*
 * Lists the app's twenty quick-settings tile services and lets the user turn each tile component
 * on or off, or open a tile for editing. The first time, initData builds one QSTile for each
 * service class and caches the list. After that, and on every resume, it reloads the list from the
 * cache and replaces the adapter. A left swipe shows a power-toggle button that flips the
 * component's enabled state through the inherited enable and disable helpers, then reloads the
 * list without losing the scroll position. A tap opens QSTileActivity with the tile's uuid, which
 * that screen uses to find the tile.
 */
package us.renlavex.tasker.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.apdaters.QSTileListAdapter;
import us.renlavex.tasker.customviews.PinnedSectionListView;
import us.renlavex.tasker.managers.CacheManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.QSTile;
import us.renlavex.tasker.service.qstileservice.QuickSettingService1;
import us.renlavex.tasker.service.qstileservice.QuickSettingService10;
import us.renlavex.tasker.service.qstileservice.QuickSettingService11;
import us.renlavex.tasker.service.qstileservice.QuickSettingService12;
import us.renlavex.tasker.service.qstileservice.QuickSettingService13;
import us.renlavex.tasker.service.qstileservice.QuickSettingService14;
import us.renlavex.tasker.service.qstileservice.QuickSettingService15;
import us.renlavex.tasker.service.qstileservice.QuickSettingService16;
import us.renlavex.tasker.service.qstileservice.QuickSettingService17;
import us.renlavex.tasker.service.qstileservice.QuickSettingService18;
import us.renlavex.tasker.service.qstileservice.QuickSettingService19;
import us.renlavex.tasker.service.qstileservice.QuickSettingService2;
import us.renlavex.tasker.service.qstileservice.QuickSettingService20;
import us.renlavex.tasker.service.qstileservice.QuickSettingService3;
import us.renlavex.tasker.service.qstileservice.QuickSettingService4;
import us.renlavex.tasker.service.qstileservice.QuickSettingService5;
import us.renlavex.tasker.service.qstileservice.QuickSettingService6;
import us.renlavex.tasker.service.qstileservice.QuickSettingService7;
import us.renlavex.tasker.service.qstileservice.QuickSettingService8;
import us.renlavex.tasker.service.qstileservice.QuickSettingService9;

/**
 * Quick-settings tile services exist only from Android N (API 24), so this screen is marked as
 * needing that level.
 */
@RequiresApi(api = Build.VERSION_CODES.N)
public class QSTileListActivity extends BaseActivity implements SwipeMenuListView.OnMenuItemClickListener {

    public static final String QS_TILE_ITEM_KEY = "QS_TILE_ITEM_KEY";
    public static final String QS_TILE_LIST_KEY = "QS_TILE_LIST_KEY";
    protected PinnedSectionListView listView;
    public QSTileListAdapter mAdapter;
    /**
     * Replaced with a new list on every initData call; the click handlers index into whichever
     * list is current.
     */
    public ArrayList<QSTile> mQSTiles;

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on resume picks up changes made in QSTileActivity, because the list is read
        // again from the cache.
        initData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qs_tile_list);
        listView = findViewById(R.id.listView);
        initialiseUI();
        // initialiseUI must run first so the list view has its swipe menu and listeners before any
        // adapter is attached.
        initData();
    }

    public void initData() {
        mQSTiles = new ArrayList<>();
        // The flag records that the cached list has been seeded, so the default list is built only
        // once rather than on every load.
        boolean qsTileInit = SettingsManager.getInstance(this).isQSTileInit();
        if (!qsTileInit) {
            // Each tile stores its service's full class name and a number from 1 to 20. The menu
            // handler later passes that class name to Class.forName.
            QSTile qstile1 = new QSTile(this, QuickSettingService1.class.getName(), 1);
            QSTile qstile2 = new QSTile(this, QuickSettingService2.class.getName(), 2);
            QSTile qstile3 = new QSTile(this, QuickSettingService3.class.getName(), 3);
            QSTile qstile4 = new QSTile(this, QuickSettingService4.class.getName(), 4);
            QSTile qstile5 = new QSTile(this, QuickSettingService5.class.getName(), 5);
            QSTile qstile6 = new QSTile(this, QuickSettingService6.class.getName(), 6);
            QSTile qstile7 = new QSTile(this, QuickSettingService7.class.getName(), 7);
            QSTile qstile8 = new QSTile(this, QuickSettingService8.class.getName(), 8);
            QSTile qstile9 = new QSTile(this, QuickSettingService9.class.getName(), 9);
            QSTile qstile10 = new QSTile(this, QuickSettingService10.class.getName(), 10);
            QSTile qstile11 = new QSTile(this, QuickSettingService11.class.getName(), 11);
            QSTile qstile12 = new QSTile(this, QuickSettingService12.class.getName(), 12);
            QSTile qstile13 = new QSTile(this, QuickSettingService13.class.getName(), 13);
            QSTile qstile14 = new QSTile(this, QuickSettingService14.class.getName(), 14);
            QSTile qstile15 = new QSTile(this, QuickSettingService15.class.getName(), 15);
            QSTile qstile16 = new QSTile(this, QuickSettingService16.class.getName(), 16);
            QSTile qstile17 = new QSTile(this, QuickSettingService17.class.getName(), 17);
            QSTile qstile18 = new QSTile(this, QuickSettingService18.class.getName(), 18);
            QSTile qstile19 = new QSTile(this, QuickSettingService19.class.getName(), 19);
            QSTile qstile20 = new QSTile(this, QuickSettingService20.class.getName(), 20);


            ArrayList<QSTile> array = new ArrayList<>();
            array.add(qstile1);
            array.add(qstile2);
            array.add(qstile3);
            array.add(qstile4);
            array.add(qstile5);
            array.add(qstile6);
            array.add(qstile7);
            array.add(qstile8);
            array.add(qstile9);
            array.add(qstile10);
            array.add(qstile11);
            array.add(qstile12);
            array.add(qstile13);
            array.add(qstile14);
            array.add(qstile15);
            array.add(qstile16);
            array.add(qstile17);
            array.add(qstile18);
            array.add(qstile19);
            array.add(qstile20);

            // The list goes to the cache before the flag is set, so a set flag always means the
            // list has been written.
            CacheManager.saveListCacheData(QS_TILE_LIST_KEY, array);
            SettingsManager.getInstance(this).setQSTileInit(true);
            // The flag is read back rather than assumed true. If it did not persist, the cache is
            // not read and the screen shows an empty list.
            qsTileInit = SettingsManager.getInstance(this).isQSTileInit();
        }

        if (qsTileInit) {
            mQSTiles = CacheManager.getListCacheData(QS_TILE_LIST_KEY, new TypeToken<ArrayList<QSTile>>() {
            }.getType());
        }
        // A new adapter is built on each load, which resets the list's scroll position; the menu
        // handler works around this.
        mAdapter = new QSTileListAdapter(this, mQSTiles);
        listView.setAdapter(mAdapter);
    }

    /**
     * Index 0 is the only button each swipe menu creates. Other indexes and positions outside the
     * current list return true without any change.
     */
    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        boolean closeMenu = true;
        if (index == 0 && position >= 0 && position < mQSTiles.size()) {
            QSTile qsTile = mQSTiles.get(position);
            if (qsTile != null) {
                // The component's enabled state, read as the adapter shows it, is flipped. The
                // tile's ON/OFF setting belongs to the tile service and is left alone.
                boolean state = mAdapter.getTileStatus(qsTile.uuid);
                // If the adapter reports the component as enabled, newState is false and it gets
                // disabled, and the other way round.
                boolean newState = !state;
                Class<?> tileServiceClass = null;
                try {
                    // Toggling works only when uuid names a class that can be loaded. Otherwise
                    // the stack trace is printed and nothing is toggled.
                    tileServiceClass = Class.forName(qsTile.uuid);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

                if (tileServiceClass != null) {
                    if (newState) {
                        enableQSTile(tileServiceClass);
                    }
                    if (!newState) {
                        disableQSTile(tileServiceClass);
                    }
                    // The list's state is saved before the reload and restored after it, so the
                    // row the user swiped stays in place even though setAdapter is called again.
                    Parcelable parcelable = listView.onSaveInstanceState();
                    initData();
                    listView.onRestoreInstanceState(parcelable);
                    // After a toggle and reload the method returns false; in every other case it
                    // returns true.
                    closeMenu = false;
                }
            }
        }
        return closeMenu;
    }

    protected void initialiseUI() {

        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // The view type comes from the adapter. Both types get the same 90 dp power-toggle
                // button, differing only in background color.
                switch (menu.getViewType()) {
                    case 0:
                        SwipeMenuItem item1 = new SwipeMenuItem(getApplicationContext());
                        item1.setBackground(R.color.settings_title);
                        item1.setWidth(dp2px(90));
                        item1.setIcon(R.drawable.ic_power_toggle);
                        menu.addMenuItem(item1);
                        break;
                    case 1:
                        SwipeMenuItem item2 = new SwipeMenuItem(getApplicationContext());
                        item2.setBackground(R.color.red);
                        item2.setWidth(dp2px(90));
                        item2.setIcon(R.drawable.ic_power_toggle);
                        menu.addMenuItem(item2);
                        break;
                }
            }
        };

        listView = findViewById(R.id.listView);
        // Only a left swipe opens the menu, so the button appears on the right edge of a row.
        listView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(this);
        listView.setOnItemClickListener(listItemClickListener);
        listView.setPadding(0, 0, 0, 0);

    }

    /**
     * Initialized as a field, so it exists before onCreate calls initialiseUI and registers it.
     */
    private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position is checked against the current list, because initData may have replaced
            // the list since the row was drawn.
            if (position >= 0 && position < mQSTiles.size()) {
                QSTile model = mQSTiles.get(position);

                Intent i = new Intent(QSTileListActivity.this, QSTileActivity.class);
                // Only the uuid is passed. QSTileActivity receives the tile's identifying class
                // name, not the whole QSTile object.
                i.putExtra(QS_TILE_ITEM_KEY, model.uuid);
                startActivity(i);
                Log.d("QSTILe", model.uuid);
            }
        }
    };

}
