/*
 * Inflates the theme layout into a system overlay window for an incoming number, and removes it
 * again. show() fills in the number and the name of a matching contact from the application's
 * cached list. It also wires accept to post bus event 16 and reject to end the call. dismiss()
 * takes the window down and does nothing when no view is shown.
 */
package com.welvelio.callshow.ui.view.callshow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.welvelio.callshow.CallShowApplication;
import com.welvelio.callshow.R;

import app.common.AppBus;
import app.common.BusEvent;
import app.common.CallHelper;
import app.common.ContactEntry;

/** The call screen over other apps: the number, the contact's name, accept and reject. */
public class CallShowView {
    private final Context mContext;
    private final WindowManager mWindowManager;
    /**
     * Set by show() and cleared by dismiss().
     */
    private View mView;

    public CallShowView(Context context) {
        this.mContext = context;
        this.mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void show(String number) {
        mView = LayoutInflater.from(mContext).inflate(R.layout.fragment_theme, null);
        ((TextView) mView.findViewById(R.id.number)).setText(number);
        // Each matching contact overwrites the name, so the last match in the list wins; with no
        // match, the layout's own text stays.
        for (ContactEntry contact : CallShowApplication.getInstance().getContacts()) {
            // PhoneNumberUtils.compare tolerates formatting differences, unlike the exact match
            // used for listed numbers.
            if (PhoneNumberUtils.compare(number, contact.getNumber())) {
                ((TextView) mView.findViewById(R.id.name)).setText(contact.getName());
            }
        }
        mView.findViewById(R.id.accept_icon).setOnClickListener(v -> AppBus.getInstance().post(new BusEvent(16)));
        mView.findViewById(R.id.reject_icon).setOnClickListener(v -> CallHelper.endCall(mContext));
        // The overlay window type draws above other apps, and FLAG_SHOW_WHEN_LOCKED lets it show
        // over the lock screen.
        mWindowManager.addView(mView, new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, PixelFormat.OPAQUE));
    }

    public void dismiss() {
        if (mView != null) {
            mWindowManager.removeView(mView);
            // Clearing the reference makes a second dismiss() do nothing instead of removing a
            // view that is already gone.
            mView = null;
        }
    }
}
