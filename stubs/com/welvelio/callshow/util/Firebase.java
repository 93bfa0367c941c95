package com.welvelio.callshow.util;

import android.content.Context;
import android.util.Log;

/** Stand-in for the analytics reporter, whose service can't be had here: it logs each event. */
public class Firebase {
    private static final Firebase INSTANCE = new Firebase();

    public static Firebase a(Context context) {
        return INSTANCE;
    }

    public void b(String category, String action) {
        Log.i("Firebase", category + ": " + action);
    }
}
