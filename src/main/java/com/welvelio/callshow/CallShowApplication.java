/*
 * An Application subclass that holds process-wide state: a static reference to itself, a cached
 * thread pool for background downloads, the Dagger root component built in onCreate, and the
 * last-loaded lists of all contacts and of favourites. Other classes reach it through
 * getInstance(), which returns null until onCreate has run.
 */
package com.welvelio.callshow;

import android.app.Application;

import app.common.ApplicationComponent;
import app.common.ContactEntry;
import app.common.DaggerApplicationComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CallShowApplication extends Application {
    /**
     * A cached pool creates threads on demand and reuses idle ones, so parallel downloads don't
     * queue behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static CallShowApplication sInstance;

    private ApplicationComponent mApplicationComponent;
    /**
     * Both lists start empty rather than null, so the call screen can iterate them before the
     * first load.
     */
    private List<ContactEntry> mContacts = new ArrayList<>();
    private List<ContactEntry> mFavoriteContacts = new ArrayList<>();

    public static CallShowApplication getInstance() {
        return sInstance;
    }

    public static ExecutorService getExecutor() {
        return EXECUTOR;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the component is built and never cleared afterwards.
        sInstance = this;
        mApplicationComponent = DaggerApplicationComponent.factory().create(this);
    }

    public ApplicationComponent getApplicationComponent() {
        return mApplicationComponent;
    }

    public List<ContactEntry> getContacts() {
        return mContacts;
    }

    public void setContacts(List<ContactEntry> contacts) {
        // The list is stored by reference, not copied; a reader still holding the old list keeps
        // seeing it.
        this.mContacts = contacts;
    }

    public List<ContactEntry> getFavoriteContacts() {
        return mFavoriteContacts;
    }

    public void setFavoriteContacts(List<ContactEntry> favoriteContacts) {
        this.mFavoriteContacts = favoriteContacts;
    }
}
