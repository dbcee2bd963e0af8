// Stand-in for the multiple-image-select library (com.darsh, not served): picks images from the
// phone's picture folders.
package com.darsh.multipleimageselect.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.darsh.multipleimageselect.models.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Lists the image files in the Pictures and DCIM folders (and their sub-folders) by name; each tap
 * picks one, and once "limit" images (extra, default 1) are picked the activity returns RESULT_OK
 * with them as the Parcelable ArrayList extra "images".
 */
public class AlbumSelectActivity extends Activity {
    private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"};

    private final ArrayList<Image> mSelected = new ArrayList<>();
    private final List<File> mFiles = new ArrayList<>();
    private int mLimit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLimit = Math.max(1, getIntent().getIntExtra("limit", 1));

        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        Collections.sort(mFiles);

        List<String> names = new ArrayList<>();
        for (File file : mFiles) {
            names.add(file.getName());
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = mFiles.get(position);
                // A tap always adds the file, so tapping the same file twice picks it twice, and
                // the activity returns as soon as the limit is reached; the library's picker
                // instead toggles a pick on each tap and returns only when the user confirms,
                // possibly with fewer images.
                mSelected.add(new Image(file.getName(), file.getAbsolutePath()));
                if (mSelected.size() >= mLimit) {
                    Intent result = new Intent();
                    result.putParcelableArrayListExtra("images", mSelected);
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        });
        setContentView(listView);
    }

    private void collect(File folder) {
        File[] children = folder == null ? null : folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child);
            } else if (isImage(child.getName())) {
                mFiles.add(child);
            }
        }
    }

    private static boolean isImage(String name) {
        String lower = name.toLowerCase(Locale.US);
        for (String extension : IMAGE_EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
