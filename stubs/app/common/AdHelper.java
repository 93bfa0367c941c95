package app.common;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Stand-in for the ad and remote-config service: defaults unless a test sets a value; a shown ad is logged. */
public class AdHelper {
    private static final AdHelper INSTANCE = new AdHelper();

    private final Map<String, String> mConfig = new HashMap<>();
    private final Set<Integer> mLoadedSlots = new HashSet<>();

    public static AdHelper getInstance(Context context) {
        return INSTANCE;
    }

    public String getConfigValue(String key, String defaultValue) {
        return mConfig.getOrDefault(key, defaultValue);
    }

    /** For tests only. */
    public void setConfigValue(String key, String value) {
        mConfig.put(key, value);
    }

    public void loadFullScreenAd(int slot) {
        mLoadedSlots.add(slot);
    }

    public boolean isFullScreenAdReady(int slot) {
        return mLoadedSlots.contains(slot);
    }

    public void showFullScreenAd(int slot) {
        Log.i("AdHelper", "full-screen ad " + slot + " shown");
    }
}
