/*
 * The launcher activity: it starts the call-show service, asks for the phone, call-log, contacts
 * and answer-call permissions, and shows a ThemeFragment for the theme passed in the launching
 * intent. The permission request is asynchronous, so the service and the fragment start before the
 * user has answered it.
 */
package com.welvelio.callshow.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welvelio.callshow.bean.ThemeBean;
import com.welvelio.callshow.ui.fragment.ThemeFragment;
import com.welvelio.callshow.ui.service.CallShowService;

public class MainActivity extends Activity {
    public static final String EXTRA_THEME = "theme";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, CallShowService.class));
        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CONTACTS,
                Manifest.permission.ANSWER_PHONE_CALLS}, 0);
        ThemeFragment fragment = new ThemeFragment();
        // With no extra, the fragment gets a null theme bean.
        fragment.setThemeBean((ThemeBean) getIntent().getSerializableExtra(EXTRA_THEME));
        // Replacing into android.R.id.content puts the fragment straight into the window's content
        // area, with no layout of its own.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
