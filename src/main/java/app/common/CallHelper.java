/*
 * Static helpers around the ringer and telecom: silenceRinger saves the current ringer mode before
 * muting, restoreRinger puts the saved mode back, and endCall hangs up.
 */
package app.common;

import android.content.Context;
import android.media.AudioManager;
import android.telecom.TelecomManager;

public class CallHelper {
    /**
     * Shared by both ringer calls; if restoreRinger runs with no earlier silenceRinger, it sets
     * the ringer to normal.
     */
    private static int sRingerMode = AudioManager.RINGER_MODE_NORMAL;

    public static void silenceRinger(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        sRingerMode = audioManager.getRingerMode();
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    }

    public static void restoreRinger(Context context) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(sRingerMode);
    }

    public static void endCall(Context context) {
        ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
    }
}
