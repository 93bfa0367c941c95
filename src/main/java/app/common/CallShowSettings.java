/*
 * Reads the call-show switches from one private preferences file reached through the application;
 * nothing here writes them.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvelio.callshow.CallShowApplication;

public class CallShowSettings {
    private static SharedPreferences prefs() {
        return CallShowApplication.getInstance().getSharedPreferences("call_show_settings", Context.MODE_PRIVATE);
    }

    /**
     * Both features count as on, and the flash mode as 0, until other values are stored.
     */
    public static boolean isCallShowEnabled() {
        return prefs().getBoolean("call_show_enabled", true);
    }

    public static boolean isFlashEnabled() {
        return prefs().getBoolean("flash_enabled", true);
    }

    public static int getFlashMode() {
        return prefs().getInt("flash_mode", 0);
    }
}
