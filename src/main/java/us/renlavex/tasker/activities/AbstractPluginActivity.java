package us.renlavex.tasker.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import us.renlavex.tasker.R;

/**
 * Base of the Locale/Tasker plug-in screens. The save / don't-save / help menu (or the screen's
 * btnDone / btnCancel / btnDelete) call onMenuItemSaveClicked(), with isCanceled() telling the two
 * apart; a cancelled screen is finished if the subclass did not finish it. Works as well when the
 * app starts a subclass itself, without any Locale extras.
 */
public abstract class AbstractPluginActivity extends BaseActivity {
    public static final String ACTION_EDIT_SETTING = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";
    public static final String ACTION_FIRE_SETTING = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
    public static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    public static final String EXTRA_STRING_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
    public static final String EXTRA_STRING_BREADCRUMB = "com.twofortyfouram.locale.intent.extra.BREADCRUMB";

    protected View btnCancel;
    protected View btnDone;
    protected View btnDelete;

    private boolean mIsCancelled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String breadcrumb = getIntent().getStringExtra(EXTRA_STRING_BREADCRUMB);
        if (!TextUtils.isEmpty(breadcrumb)) {
            setTitle(getString(com.twofortyfouram.locale.api.R.string.twofortyfouram_locale_breadcrumb_format, breadcrumb,
                    getString(com.twofortyfouram.locale.api.R.string.twofortyfouram_locale_breadcrumb_separator), getTitle()));
        }
    }

    /**
     * Subclasses assign the buttons after super.onCreate, so they are wired here.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (btnDone != null) {
            btnDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSave();
                }
            });
        }
        if (btnCancel != null) {
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancel();
                }
            });
        }
        if (btnDelete != null) {
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemDeleteClicked();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(com.twofortyfouram.locale.api.R.menu.twofortyfouram_locale_help_save_dontsave, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == com.twofortyfouram.locale.api.R.id.twofortyfouram_locale_menu_save) {
            onSave();
            return true;
        } else if (id == com.twofortyfouram.locale.api.R.id.twofortyfouram_locale_menu_dontsave || id == android.R.id.home) {
            onCancel();
            return true;
        } else if (id == com.twofortyfouram.locale.api.R.id.twofortyfouram_locale_menu_help) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.plugin_help_title)
                    .setMessage(R.string.plugin_help_text)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onSave() {
        mIsCancelled = false;
        onMenuItemSaveClicked();
    }

    private void onCancel() {
        mIsCancelled = true;
        onMenuItemSaveClicked();
        if (!isFinishing()) {
            finish();
        }
    }

    protected boolean isCanceled() {
        return mIsCancelled;
    }

    protected abstract void onMenuItemSaveClicked();

    protected void onItemDeleteClicked() {
    }
}
