/*
 * Application-wide helper for themes: it maps a theme id to a file under the app's files
 * directory, runs a pulsing scale animation on an accept icon, and tracks which theme ids are
 * being downloaded. The downloading set is concurrent, so download threads and the UI thread can
 * add, remove and query it without locks.
 */
package app.common;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.welvelio.callshow.bean.ThemeBean;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThemeManager {
    private final Context mContext;
    /**
     * Holds each id once: adding an id twice and then removing it once leaves it absent.
     */
    private final Set<Integer> mDownloadingThemes = ConcurrentHashMap.newKeySet();

    @Inject
    public ThemeManager(Context context) {
        this.mContext = context;
    }

    public String getThemeFilePath(ThemeBean themeBean) {
        // A null bean gives a null path.
        return themeBean == null ? null : getThemeFilePath(themeBean.getThemeId());
    }

    public String getThemeFilePath(int themeId) {
        // Theme 7 maps to theme_7 in the files directory, the same path ThemeDownloader writes to.
        return new File(mContext.getFilesDir(), "theme_" + themeId).getPath();
    }

    public void animateAcceptIcon(ImageView icon) {
        // Scales from 100% to 120% around the icon's centre; with reverse repeat it grows for 500
        // ms, shrinks for 500 ms, and keeps going until the animation is cleared.
        Animation pulse = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        pulse.setDuration(500);
        pulse.setRepeatCount(Animation.INFINITE);
        pulse.setRepeatMode(Animation.REVERSE);
        icon.startAnimation(pulse);
    }

    public void addDownloadingTheme(int themeId) {
        mDownloadingThemes.add(themeId);
    }

    public void removeDownloadingTheme(int themeId) {
        mDownloadingThemes.remove(themeId);
    }

    public boolean isDownloading(int themeId) {
        return mDownloadingThemes.contains(themeId);
    }
}
