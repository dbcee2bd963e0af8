// Stand-in for io.filepicker.utils.BitmapUtils (bitmap helpers shipped with the Filepicker library, not served here).
package io.filepicker.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Decodes images scaled down to a size limit and saves bitmaps as PNG files in the app's data.
 */
public class BitmapUtils {

    private static final int DEFAULT_MAX_SIZE = 256;

    /**
     * Downloads the image at url (http, https or file) and decodes it to fit maxSize; null when
     * it can't be read.
     */
    public static Bitmap loadBitmapFromUrl(String url, Context context, int maxSize) {
        try {
            byte[] data = readAll(new URL(url).openStream());
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = sampleSize(options, maxSize, maxSize);
            options.inJustDecodeBounds = false;
            return fit(BitmapFactory.decodeByteArray(data, 0, data.length, options), maxSize);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes the image behind a content or file uri to fit maxSize; null when it can't be read.
     */
    public static Bitmap decodeUri(Uri uri, ContentResolver resolver, Context context, int maxSize) {
        try {
            byte[] data = readAll(resolver.openInputStream(uri));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = sampleSize(options, maxSize, maxSize);
            options.inJustDecodeBounds = false;
            return fit(BitmapFactory.decodeByteArray(data, 0, data.length, options), maxSize);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the bitmap as a PNG under files/gallery and returns the file's absolute path; null
     * when it can't be written.
     */
    public static String saveBitmapToPerAppGalleryFile(Context context, Bitmap bitmap) {
        File dir = new File(context.getFilesDir(), "gallery");
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        File file = new File(dir, "icon_" + System.currentTimeMillis() + "_" + System.nanoTime() % 1000 + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    public static Bitmap decodeSampledBitmapFromFile(String path) {
        return decodeSampledBitmapFromFile(path, DEFAULT_MAX_SIZE, DEFAULT_MAX_SIZE);
    }

    /**
     * Decodes the file (a path, or a "file://" uri) sampled down to about reqWidth x reqHeight;
     * null when it can't be read.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        if (path == null) return null;
        if (path.startsWith("file://")) path = Uri.parse(path).getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sample = 1;
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap fit(Bitmap bitmap, int maxSize) {
        if (bitmap == null || maxSize <= 0) return bitmap;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w <= maxSize && h <= maxSize) return bitmap;
        float scale = Math.min((float) maxSize / w, (float) maxSize / h);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) throw new IOException("no stream");
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
