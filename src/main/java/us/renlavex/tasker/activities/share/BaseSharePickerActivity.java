package us.renlavex.tasker.activities.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import us.renlavex.tasker.R;
import us.renlavex.tasker.activities.BaseActivity;

/**
 * A list of what can be shared; a tap returns RESULT_OK with the extras the subclass puts for
 * that row (see ShareDataActivity.onActivityResult).
 */
abstract class BaseSharePickerActivity extends BaseActivity {
    /**
     * Built in onCreate, so subclasses can use it after super.onCreate.
     */
    protected ListView mListView;

    /** The rows' labels. */
    protected abstract List<String> loadLabels();

    /** The result extras for the tapped row. */
    protected abstract void putResult(int position, Intent result);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_picker);

        mListView = findViewById(R.id.list_share_picker);
        mListView.setEmptyView(findViewById(R.id.txt_share_picker_empty));
        // loadLabels runs here, inside onCreate. Subclasses must load their data before calling
        // super.onCreate.
        mListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, loadLabels()));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row index is passed straight to putResult. Subclasses with an "all" first
                // row subtract one.
                Intent result = new Intent();
                putResult(position, result);
                // Always RESULT_OK for a tap; leaving without a tap gives RESULT_CANCELED.
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });
    }
}
