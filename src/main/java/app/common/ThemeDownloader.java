/*
 * Downloads a theme file on the shared executor to the path ThemeManager gives for the theme id,
 * and reports through a callback. It requires HTTP 200 and streams the body in 8 KB chunks. Whole
 * percentages are reported only when they change, and a body shorter than the announced length
 * counts as failure. On any IOException the partial file is deleted and onError runs instead of
 * onComplete.
 */
package app.common;

import com.welvelio.callshow.CallShowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThemeDownloader {
    private final ThemeManager mThemeManager;

    @Inject
    public ThemeDownloader(ThemeManager themeManager) {
        this.mThemeManager = themeManager;
    }

    /** Called on the download's thread. */
    public interface DownloadCallback {
        void onProgress(int percent);

        void onComplete(File file);

        void onError();
    }

    public void download(String url, int themeId, DownloadCallback callback) {
        CallShowApplication.getExecutor().execute(() -> {
            File file = new File(mThemeManager.getThemeFilePath(themeId));
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + connection.getResponseCode());
                }
                // This is -1 when the server sends no length; then no progress is reported and the
                // short-body check below can't fail.
                long length = connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    // percent starts at -1, so the first chunk is reported even when it computes
                    // to 0%.
                    int read, percent = -1;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        // For a 20000-byte body where every read fills the 8192-byte buffer, the
                        // reports are 40, then 81, then 100.
                        if (length > 0 && done * 100 / length != percent) {
                            percent = (int) (done * 100 / length);
                            callback.onProgress(percent);
                        }
                    }
                    // A connection cut before the announced length ends the stream early without
                    // an exception; counting bytes catches it.
                    if (done < length) {
                        throw new IOException(url + ": " + done + " of " + length + " bytes");
                    }
                }
                // This runs after both streams are closed, so the file is fully written when the
                // callback sees it.
                callback.onComplete(file);
            } catch (IOException e) {
                e.printStackTrace();
                // Deleting here means a failed download leaves no file at the theme's path.
                file.delete();
                callback.onError();
            }
        });
    }
}
