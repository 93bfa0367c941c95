/*
 * Builds and starts the app's launcher activity under Robolectric the way the platform would. It
 * then checks that startup started CallShowService and put a visible ThemeFragment into the
 * content container.
 */
package com.welvelio.callshow;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import com.welvelio.callshow.ui.fragment.ThemeFragment;
import com.welvelio.callshow.ui.service.CallShowService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app in Robolectric as Android does and prints what it started: mvn -q test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * The activity class comes from the package's launch intent rather than being named, and the
     * caller's extras are merged into that intent. setup() takes the activity through create,
     * start, resume and visible before returning it. A class that can't be loaded throws
     * ClassNotFoundException, and one that isn't an Activity throws ClassCastException.
     */
    static Activity launch(Intent extras) throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtras(extras);
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch(new Intent());
        // This gives null if no service was started, and the print below then throws.
        Intent service = shadowOf(activity).getNextStartedService();
        // android.R.id.content is the root container, looked up in the framework FragmentManager.
        Fragment fragment = activity.getFragmentManager().findFragmentById(android.R.id.content);
        System.out.println(activity.getLocalClassName() + " started " + service.getComponent() + " and shows " + fragment);
        assertEquals(CallShowService.class.getName(), service.getComponent().getClassName());
        assertTrue(fragment instanceof ThemeFragment && fragment.isVisible());
    }
}
