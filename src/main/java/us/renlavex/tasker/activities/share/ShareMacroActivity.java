/*
 * Lists the stored macros for sharing, with a first row meaning all of them. A single choice
 * returns that macro's uuid; the "all" row returns no extra.
 */
package us.renlavex.tasker.activities.share;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.Macro;

/**
 * Picks the macros to share: the first row is all of them (no extra), the others one each (its
 * uuid under "BUNDLE_EXTRA_SINGLE_MACRO_UUID").
 */
public class ShareMacroActivity extends BaseSharePickerActivity {
    public static final String BUNDLE_EXTRA_SINGLE_MACRO_UUID = "BUNDLE_EXTRA_SINGLE_MACRO_UUID";

    private List<Macro> mMacros;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Loaded before super.onCreate, which calls loadLabels.
        mMacros = DataManager.getInstance().getMacroList(true);
        super.onCreate(savedInstanceState);
        setTitle(R.string.share_pick_macro_title);
    }

    @Override
    protected List<String> loadLabels() {
        List<String> labels = new ArrayList<>();
        // The count label comes first, so each macro's row is its index plus one.
        labels.add(getString(R.string.share_all_macros, mMacros.size()));
        for (Macro macro : mMacros) {
            labels.add(macro.name);
        }
        return labels;
    }

    @Override
    protected void putResult(int position, Intent result) {
        if (position > 0) {
            // Row 3 gives mMacros.get(2).
            result.putExtra(BUNDLE_EXTRA_SINGLE_MACRO_UUID, mMacros.get(position - 1).uuid);
        }
    }
}
