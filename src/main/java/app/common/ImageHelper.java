/*
 * Shows an image in an ImageView from either a local path or an http(s) URL. A URL is downloaded
 * on the shared executor into the cache directory, under the URL's hash in hex, and then shown
 * through the view's own thread. Local paths are shown at once. showFile tries the file as a GIF
 * first and falls back to a plain bitmap.
 */
package app.common;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.welvelio.callshow.CallShowApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import pl.droidsonroids.gif.GifDrawable;

public class ImageHelper {
    public static void loadImage(Context context, String url, ImageView view) {
        // Anything not starting with http, including null, is taken as a file path; showFile then
        // ignores null.
        if (url == null || !url.startsWith("http")) {
            showFile(url, view);
            return;
        }
        CallShowApplication.getExecutor().execute(() -> {
            // The same URL always maps to the same cache file, so a repeat download overwrites the
            // earlier copy.
            File file = new File(context.getCacheDir(), Integer.toHexString(url.hashCode()));
            try (InputStream in = new URL(url).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // view.post moves the drawable change onto the view's UI thread, since the
                // executor thread may not touch views.
                view.post(() -> showFile(file.getPath(), view));
            } catch (IOException e) {
                // On failure nothing is shown, and the view keeps whatever image it had.
                e.printStackTrace();
            }
        });
    }

    public static void loadIcon(Context context, String url, ImageView view) {
        loadImage(context, url, view);
    }

    /** A GIF animates; another image, or any on a host without the GIF decoder, is shown still. */
    private static void showFile(String path, ImageView view) {
        if (path == null) {
            return;
        }
        try {
            view.setImageDrawable(new GifDrawable(path));
        } catch (IOException | LinkageError e) {
            view.setImageBitmap(BitmapFactory.decodeFile(path));
        }
    }
}
