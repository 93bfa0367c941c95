package g.c;

import android.os.Handler;
import android.os.Looper;

import rx.Scheduler;
import rx.schedulers.Schedulers;

/** Stand-in for the obfuscated name of the Android schedulers of RxJava 1. */
public class uc {
    /** Android's main thread. */
    public static Scheduler b() {
        return Schedulers.from(new Handler(Looper.getMainLooper())::post);
    }
}
