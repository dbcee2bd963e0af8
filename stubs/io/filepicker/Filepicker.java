// Stand-in for io.filepicker.Filepicker (Filepicker library's cloud picker activity, not served here).
package io.filepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.filepicker.models.FPFile;

/**
 * Lists the files of the cloud service named by the "services" extra and returns the one tapped
 * as an FPFile under "fpfile". A cloud account can't be had here: each service is a local folder,
 * files/filepicker/&lt;SERVICE&gt; in the app's data. The "mimetype" extra (e.g. "image/*")
 * filters the files by their extension's type.
 */
public class Filepicker extends Activity {

    public static final String SERVICES_EXTRA = "services";
    public static final String MIMETYPE_EXTRA = "mimetype";
    public static final String FPFILES_EXTRA = "fpfile";

    private final List<File> mFiles = new ArrayList<>();

    /**
     * The local folder that stands for one cloud service.
     */
    public static File getServiceFolder(Context context, String service) {
        return new File(new File(context.getFilesDir(), "filepicker"), service);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] services = getIntent().getStringArrayExtra(SERVICES_EXTRA);
        String[] mimeTypes = getIntent().getStringArrayExtra(MIMETYPE_EXTRA);
        List<String> names = new ArrayList<>();
        if (services != null) {
            for (String service : services) {
                File[] files = getServiceFolder(this, service).listFiles();
                if (files == null) continue;
                Arrays.sort(files);
                for (File file : files) {
                    if (file.isFile() && matches(mimeTypeOf(file), mimeTypes)) {
                        mFiles.add(file);
                        names.add(service + ": " + file.getName());
                    }
                }
            }
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = mFiles.get(position);
                ArrayList<FPFile> result = new ArrayList<>();
                result.add(new FPFile(Uri.fromFile(file).toString(), file.getName(), mimeTypeOf(file)));
                setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(FPFILES_EXTRA, result));
                finish();
            }
        });
        setContentView(listView);
    }

    private static String mimeTypeOf(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        if (type == null) type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    private static boolean matches(String type, String[] wanted) {
        if (wanted == null || wanted.length == 0) return true;
        for (String w : wanted) {
            if (w.equals("*/*") || w.equals(type)
                    || (w.endsWith("/*") && type.startsWith(w.substring(0, w.length() - 1)))) {
                return true;
            }
        }
        return false;
    }
}
