/*
 * Lists the stored codes for sharing, with a first row meaning all of them. The result always
 * carries a type extra, and a single choice also carries the CodeInfo itself.
 */
package us.renlavex.tasker.activities.share;

import android.content.Intent;
import android.os.Bundle;

import com.example.broadlinksdkdemo.CodeInfo;

import java.util.ArrayList;
import java.util.List;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.DataManager;

/**
 * Picks the codes to share. "BUNDLE_EXTRA_SHARE_CODE_INFO_TYPE" says which: all codes (the first
 * row), or "BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO" for one, whose CodeInfo itself is then under
 * "BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO".
 */
public class ShareCodeInfoActivity extends BaseSharePickerActivity {
    public static final String BUNDLE_EXTRA_SHARE_CODE_INFO_TYPE = "BUNDLE_EXTRA_SHARE_CODE_INFO_TYPE";
    public static final String BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO = "BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO";
    public static final String BUNDLE_EXTRA_ALL_CODE_INFO = "BUNDLE_EXTRA_ALL_CODE_INFO";

    private List<CodeInfo> mCodes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Loaded before super.onCreate, since the base onCreate builds its rows from loadLabels.
        mCodes = DataManager.getInstance().getCodeInfoArrayList();
        super.onCreate(savedInstanceState);
        setTitle(R.string.share_pick_code_title);
    }

    @Override
    protected List<String> loadLabels() {
        List<String> labels = new ArrayList<>();
        // The first label holds the count of codes, and it shifts every code down one row.
        labels.add(getString(R.string.share_all_codes, mCodes.size()));
        for (CodeInfo code : mCodes) {
            // Each code is labelled by its toString text.
            labels.add(code.toString());
        }
        return labels;
    }

    @Override
    protected void putResult(int position, Intent result) {
        if (position > 0) {
            // The type value is the key name of the single-code extra, so a reader can compare the
            // type against these constants.
            result.putExtra(BUNDLE_EXTRA_SHARE_CODE_INFO_TYPE, BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO);
            // Row 1 returns mCodes.get(0): the CodeInfo object itself is put in the result, not an
            // id.
            result.putExtra(BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO, mCodes.get(position - 1));
        } else {
            // Row 0 sets only the type and puts no codes in the extras.
            result.putExtra(BUNDLE_EXTRA_SHARE_CODE_INFO_TYPE, BUNDLE_EXTRA_ALL_CODE_INFO);
        }
    }
}
