/*
 * Finds a flash camera once in the constructor, then blinks its torch by re-posting a toggle
 * runnable on a main-thread handler until release() removes it. Each toggle flips the state kept
 * in mTorchOn, so the torch alternates on and off. release() also switches the torch off. Without
 * a flash camera, every torch call returns at once.
 */
package com.welvelio.callshow.util;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;

/** Blinks the torch of the first camera that has a flash unit. */
public class FlashUtil {
    private final CameraManager mCameraManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * This is null when no camera has a flash or the camera list couldn't be read.
     */
    private String mCameraId;
    private boolean mTorchOn;

    public FlashUtil(Context context) {
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : mCameraManager.getCameraIdList()) {
                // The characteristic may be missing, and Boolean.TRUE.equals treats a missing
                // value as no flash.
                if (Boolean.TRUE.equals(mCameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    mCameraId = id;
                    break;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public boolean hasFlash() {
        return mCameraId != null;
    }

    /** Blinks until release(): mode 0 every 500 ms, mode n every 500 / (n + 1) ms. */
    public void startFlash(int mode) {
        // Integer division: mode 2 gives 166 ms and mode 4 gives 100 ms.
        long interval = 500 / (mode + 1);
        // Dropping pending callbacks keeps a second startFlash from running two blink loops at
        // once.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setTorchState(mTorchOn ? 0 : 1);
                // The runnable re-posts itself, so blinking continues until the handler's
                // callbacks are removed.
                mHandler.postDelayed(this, interval);
            }
        });
    }

    public void setTorchState(int state) {
        if (mCameraId == null) {
            return;
        }
        try {
            mCameraManager.setTorchMode(mCameraId, state == 1);
            // Updated only after setTorchMode succeeds, so a failed call leaves the recorded state
            // as it was.
            mTorchOn = state == 1;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public void release() {
        // Callbacks are removed before the torch is switched off, so no queued toggle can turn it
        // back on.
        mHandler.removeCallbacksAndMessages(null);
        setTorchState(0);
    }
}
