/*
 * Shows the stored macros in a list, then returns the tapped macro's uuid to the calling activity
 * as RESULT_OK and closes. DataManager supplies the list once, in onCreate, and the list is not
 * refreshed while the screen is open.
 */
package us.renlavex.tasker.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.apdaters.MacroListAdapter;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.Macro;

/**
 * Picker of the stored macros; a tap returns RESULT_OK with the macro's uuid under
 * "BUNDLE_EXTRA_STRING_MACRO_UUID".
 */
public class SelectMacroActivity extends BaseActivity {

    public static final String BUNDLE_EXTRA_STRING_MACRO_UUID = "BUNDLE_EXTRA_STRING_MACRO_UUID";

    private ListView mListView;
    private MacroListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_macro);
        setTitle(R.string.macros_select_macro_title);

        // The list is read once here.
        ArrayList<Macro> macros = DataManager.getInstance().getMacroList(true);
        // A null list is treated as empty, so the adapter gets a list and the empty-view text
        // shows instead of rows.
        if (macros == null) {
            macros = new ArrayList<>();
        }

        mListView = findViewById(R.id.list_select_macro);
        // The empty view is shown by the ListView whenever the adapter reports zero rows.
        mListView.setEmptyView(findViewById(R.id.txt_select_macro_empty));
        mAdapter = new MacroListAdapter(this, macros);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Macro macro = mAdapter.getItem(position);
                // A position with no macro behind it is ignored, so no result is set and the
                // screen stays open.
                if (macro == null) {
                    return;
                }
                Intent returnIntent = new Intent();
                returnIntent.putExtra(BUNDLE_EXTRA_STRING_MACRO_UUID, macro.uuid);
                setResult(Activity.RESULT_OK, returnIntent);
                // Closing here delivers the result to the activity that started this one.
                finish();
            }
        });
    }
}
