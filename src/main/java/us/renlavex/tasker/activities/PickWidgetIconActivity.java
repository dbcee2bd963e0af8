/*
 * Shows every resource in the app's generated mipmap class in a grid and returns the picked icon's
 * resource name to the caller. The list of resources is built by reflection before the grid's
 * adapter is attached, because the adapter reads its count and images from the two parallel lists.
 * Tapping a cell puts the name at that index into the "extract-widget-icon-name" extra, sets
 * RESULT_OK and finishes.
 */
package us.renlavex.tasker.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.lang.reflect.Field;
import java.util.ArrayList;

import us.renlavex.tasker.R;

public class PickWidgetIconActivity extends BaseActivity {

    /**
     * mThumbIds and mThumbNames are parallel: index i in each describes the same mipmap field.
     */
    protected GridView mGridView;
    protected ArrayList<Integer> mThumbIds;
    protected ArrayList<String> mThumbNames;

    public static Intent getInstance(Context context) {
        return new Intent(context, PickWidgetIconActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_widget_icon);
        initialiseUI();
    }

    protected void initialiseUI() {
        //show back arrow in the action bar
        try {
            // getActionBar() can return null, for example under a theme without an action bar; the
            // catch stops that from ending onCreate.
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ignored) {
        }


        //initialise items
        initializeIconList();

        //initializing widgets
        mGridView = findViewById(R.id.gv_icon_widget);
        mGridView.setAdapter(new ImageAdapter(this));
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onWidgetItemIconClicked(position);
            }
        });

    }

    /**
     * Both lists are filled only after a field has been read, so a field whose getInt fails is
     * skipped in both and the indexes stay aligned.
     */
    protected void initializeIconList() {
        mThumbIds = new ArrayList<>();
        mThumbNames = new ArrayList<>();

        R.mipmap mipmap = new R.mipmap();
        Class mipmapClass = R.mipmap.class;
        // getDeclaredFields() lists every field of R.mipmap. They are static, so the instance
        // passed to getInt is ignored.
        Field[] fields = mipmapClass.getDeclaredFields();
        for (Field f : fields) {
            try {
                int drawableId = f.getInt(mipmap);
                String drawableName = f.getName();
                mThumbIds.add(drawableId);
                mThumbNames.add(drawableName);
            } catch (Exception e) {

            }
        }
    }

    protected void onWidgetItemIconClicked(int position) {
        // The bounds check guards against a click position outside the list, in which case the
        // activity stays open.
        if (position >= 0 && position < mThumbIds.size()) {
            //set result as string name
            Intent returnIntent = new Intent();
            // The caller gets the resource name, not the numeric id.
            returnIntent.putExtra("extract-widget-icon-name", mThumbNames.get(position));
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // The action-bar home arrow acts like the back button, so the activity closes without
        // setting a result.
        if (android.R.id.home == id) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Adapter over the outer activity's lists. getItem and getItemId return placeholders because
     * the click handler uses only the position.
     */
    protected class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return mThumbIds.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // New cells are 60 dp squares. Recycled cells keep their size and scale settings and
            // only get a new image.
            if (convertView == null) {
                imageView = new ImageView(mContext);
                int width = dp2px(60);
                imageView.setLayoutParams(new GridView.LayoutParams(width, width));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setBackgroundColor(getResources().getColor(R.color.transparent));
            } else {
                imageView = (ImageView) convertView;
            }

            // Glide loads the image for this position by resource id on every bind. dontAnimate
            // keeps recycled cells from fading when their image is swapped.
            Glide.with(PickWidgetIconActivity.this)
                    .load(mThumbIds.get(position))
                    .dontAnimate()
                    .into(imageView);

            return imageView;
        }

    }
}
