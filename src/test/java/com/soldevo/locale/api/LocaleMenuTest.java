package com.soldevo.locale.api;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.Menu;
import android.widget.PopupMenu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocaleMenuTest {

    @Test
    public void fixedIdsInflateTheThreeItems() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
        activity.getMenuInflater().inflate(R.menu.soldevo_locale_help_save_dontsave, menu);

        assertEquals(3, menu.size());
        assertEquals("Help", menu.findItem(R.id.soldevo_locale_menu_help).getTitle().toString());
        assertEquals("Don't save", menu.findItem(R.id.soldevo_locale_menu_dontsave).getTitle().toString());
        assertEquals("Save", menu.findItem(R.id.soldevo_locale_menu_save).getTitle().toString());
        assertEquals(activity.getString(R.string.soldevo_locale_menu_save), "Save");
        assertEquals(60, activity.getResources().getInteger(R.integer.soldevo_locale_maximum_blurb_length));
    }
}
