/*
 * A sticky background service that reacts to phone call state changes and drives the call screen
 * for incoming calls. On RINGING, CallStateListener looks the number up through mGreenDaoHelper. A
 * number with no stored entry gets the CallShowView and, if enabled, the flash, while a number
 * with stored entries has its call ended and its last call log entry removed. OFFHOOK dismisses
 * the screen and starts timing, and IDLE after any other tracked state runs onCallEnded, which
 * stops the flash, schedules a bus event, may show a full-screen ad and dismisses the view.
 * mCallState carries the previous state between callbacks, and the contacts observer refreshes the
 * application's contact and favorite lists on background threads.
 */
package com.welvelio.callshow.ui.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.welvelio.callshow.CallShowApplication;
import com.welvelio.callshow.dagger.moulde.ServiceModule;
import com.welvelio.callshow.db.GreenDaoHelper;
import com.welvelio.callshow.ui.view.callshow.CallShowView;
import com.welvelio.callshow.util.Firebase;
import com.welvelio.callshow.util.FlashUtil;

import app.common.AdHelper;
import app.common.AppBus;
import app.common.ApplicationComponent;
import app.common.BusEvent;
import app.common.CallHelper;
import app.common.CallShowSettings;
import app.common.ContactEntry;
import app.common.ContactHelper;
import app.common.SchedulerTransformer;
import app.common.ServiceInjector;
import g.c.ty;
import g.c.tz;
import g.c.xb;

import java.util.List;

import javax.inject.Inject;

public class CallShowService extends Service {
    /**
     * Created lazily on the first shown call and then kept for the life of the service.
     */
    private CallShowView mCallShowView;

    /**
     * Previous call state as tracked here. It only becomes RINGING when the call screen is shown
     * for an unmatched number, so a call ended on the matched-number path leaves it IDLE and the
     * following IDLE event does not run onCallEnded.
     */
    private int mCallState = TelephonyManager.CALL_STATE_IDLE;
    private boolean mIsRunning;

    /**
     * mCallStartTime stays 0 until the call is answered. mLastUpdateTime is stamped when a call
     * screen appears or a call ends, and it also throttles the contacts observer.
     */
    private long mCallStartTime, mLastUpdateTime;

    private TelephonyManager mTelephonyManager;
    private CallStateListener mPhoneStateListener;
    private boolean mIsOutgoing;
    private String mPhoneNumber;
    private FlashUtil mFlashUtil;
    @Inject
    public GreenDaoHelper mGreenDaoHelper;
    private xb mSubscriptions;

    /**
     * Created on the thread that constructs the service; refresh results are posted through it so
     * setContacts and setFavoriteContacts run there rather than on the executor thread.
     */
    private Handler mHandler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mIsRunning = true;
        // The listener is registered before injection; mGreenDaoHelper is first used only when a
        // RINGING event reaches handlePhoneNumber.
        registerPhoneStateListener();
        injectDependencies();
        initAd(this);
        mFlashUtil = new FlashUtil(this);
    }

    /**
     * Injects through the application component when one is found, then also through a
     * ServiceInjector built with that component and a ServiceModule bound to this service.
     */
    private void injectDependencies() {
        ApplicationComponent component = getApplicationComponent();
        if (component != null) {
            component.inject(this);
        }
        ServiceInjector.builder()
                .applicationComponent(getApplicationComponent())
                .serviceModule(new ServiceModule(this))
                .build().inject(this);
    }

    /**
     * Prefers the application singleton. If that is null, it falls back to casting
     * getApplication(); any exception there is printed and null is returned, so callers must
     * handle a null component.
     */
    public ApplicationComponent getApplicationComponent() {
        ApplicationComponent component = null;
        if (CallShowApplication.getInstance() != null) {
            component = CallShowApplication.getInstance().getApplicationComponent();
        } else {
            try {
                component = ((CallShowApplication) getApplication()).getApplicationComponent();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return component;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, so call
        // monitoring resumes.
        return START_STICKY;
    }

    private void initAd(Context context) {
        // The full-screen ad is loaded only when the config value hook_phone_ad is "1"; the
        // default "0" leaves it off.
        if ("1".equals(AdHelper.getInstance(context).getConfigValue("hook_phone_ad", "0"))) {
            AdHelper.getInstance(context).loadFullScreenAd(0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mIsRunning = false;
        getContentResolver().unregisterContentObserver(mContactsObserver);
        if (mTelephonyManager != null) {
            // LISTEN_NONE stops further call state callbacks into this destroyed service.
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (mSubscriptions != null) mSubscriptions.clear();
        if (mFlashUtil != null) {
            mFlashUtil.release();
        }
    }

    /**
     * Watches the contacts URI including descendants, and loads both lists once immediately
     * because the observer only fires on later changes.
     */
    private void registerContactsObserver() {
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContactsObserver);
        refreshContactList();
        refreshFavorites();
    }

    private void createCallShowView() {
        if (this.mCallShowView == null) {
            this.mCallShowView = new CallShowView(getApplicationContext());
        }
    }

    private void registerPhoneStateListener() {
        this.mPhoneStateListener = new CallStateListener();
        this.mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (this.mTelephonyManager != null) {
            this.mTelephonyManager.listen(this.mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Looks the number up asynchronously. Completion and errors are ignored, so the only effect
     * comes from onNext. A null or empty result means the number has no stored entry, so the call
     * screen is shown and the state becomes RINGING. A non-empty result silences the ringer, ends
     * the call, restores the ringer and removes the last call log entry, and mCallState is left
     * unchanged.
     */
    private void handlePhoneNumber(final String phoneNumber) {
        addSubscription(mGreenDaoHelper.queryByNumber(phoneNumber)
                .a(SchedulerTransformer.applySchedulers())
                .b(new ty() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Object list) {
                        onContactsLoaded((List<ContactEntry>) list);
                    }

                    public void onContactsLoaded(List<ContactEntry> list) {
                        if (list == null || list.size() <= 0) {
                            mIsOutgoing = false;
                            onCallShow(phoneNumber, false);
                            mCallState = TelephonyManager.CALL_STATE_RINGING;
                        } else {
                            CallHelper.silenceRinger(CallShowService.this);
                            CallHelper.endCall(CallShowService.this);
                            CallHelper.restoreRinger(CallShowService.this);
                            ContactHelper.removeLastCallLog(CallShowService.this);
                        }
                    }
                }));
    }

    /**
     * Resets the call timer to 0 and stamps mLastUpdateTime, so a contact change within the next
     * 10000 ms refreshes only the favorites. The flash starts only when the screen is shown for a
     * non-contact, flash is enabled in settings and the device reports a flash unit.
     */
    private void onCallShow(String phoneNumber, boolean isInContact) {
        createCallShowView();
        registerContactsObserver();

        this.mCallStartTime = 0L;
        this.mLastUpdateTime = System.currentTimeMillis();

        if (!isInContact) {
            showCallShow(phoneNumber);

            if (!CallShowSettings.isFlashEnabled()) {
                return;
            }
            if (this.mFlashUtil == null) {
                this.mFlashUtil = new FlashUtil(this);
            }
            if (!this.mFlashUtil.hasFlash()) {
                return;
            }
            this.mFlashUtil.startFlash(CallShowSettings.getFlashMode());
        }
    }

    /**
     * Records the answer time used for the call duration and stops the flash.
     */
    private void onCallAnswered() {
        this.mCallStartTime = System.currentTimeMillis();
        if (this.mFlashUtil != null) {
            this.mFlashUtil.release();
        }
    }

    /**
     * The end time is taken first, then the flash is stopped, the bus event is scheduled, the ad
     * is shown when both the config flag and the call-show setting allow it, and finishCall
     * dismisses the view last.
     */
    private void onCallEnded(String phoneNumber, boolean isCallRinging, boolean isOutgoing) {
        this.mLastUpdateTime = System.currentTimeMillis();
        if (this.mFlashUtil != null) {
            this.mFlashUtil.release();
        }
        // notify listeners shortly after the call has ended
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppBus.getInstance().post(new BusEvent(18));
            }
        }, 3000);
        if ("1".equals(AdHelper.getInstance(this).getConfigValue("hook_phone_ad", "0"))) {
            if (CallShowSettings.isCallShowEnabled()) {
                if (AdHelper.getInstance(this).isFullScreenAdReady(0)) {
                    // Readiness is only logged; showFullScreenAd is called either way.
                    Firebase.a(this).b("广告全屏", "挂断电话广告准备成功");
                } else {
                    Firebase.a(this).b("广告全屏", "挂断电话广告准备失败");
                }
                Firebase.a(this).b("广告全屏", "挂断电话广告显示");
                AdHelper.getInstance(this).showFullScreenAd(0);
            }
        }
        finishCall(phoneNumber, isCallRinging, isOutgoing);

    }


    /**
     * Dismisses any earlier screen first so that only one is shown, and shows the new one only
     * when call show is enabled in settings.
     */
    private void showCallShow(String phoneNumber) {
        dismissCallShow();
        if (CallShowSettings.isCallShowEnabled()) {
            if (this.mCallShowView != null) {
                this.mCallShowView.show(phoneNumber);
            }
        }
    }

    private void finishCall(String phoneNumber, boolean isCallRinging, boolean isOutgoing) {
        long totalTime = 0;
        dismissCallShow();

        if (this.mCallStartTime != 0) {
            totalTime = this.mLastUpdateTime - this.mCallStartTime;
        }

        if (!CallShowSettings.isCallShowEnabled()) {
        }
    }

    /**
     * Turns the torch to state 0 and dismisses the view. Both steps are null-checked because this
     * runs on OFFHOOK and at call end even when no screen was ever created.
     */
    private void dismissCallShow() {
        if (this.mFlashUtil != null) {
            this.mFlashUtil.setTorchState(0);
        }

        if (this.mCallShowView != null) {
            this.mCallShowView.dismiss();
        }
    }

    /**
     * Interprets each system state change against the previous mCallState. Example: IDLE to
     * RINGING (unmatched) to OFFHOOK sets mIsOutgoing false and starts timing, and the next IDLE
     * then runs onCallEnded with isCallRinging false. IDLE straight to OFFHOOK marks the call as
     * outgoing. RINGING to IDLE passes isCallRinging true for a call that ended while still
     * ringing.
     */
    final class CallStateListener extends PhoneStateListener {
        private CallStateListener() {
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // Overwritten on every event, so onCallEnded receives whatever number came with the
            // IDLE event.
            mPhoneNumber = incomingNumber;

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (mCallState != TelephonyManager.CALL_STATE_IDLE) {
                        onCallEnded(mPhoneNumber, mCallState == TelephonyManager.CALL_STATE_RINGING, mIsOutgoing);
                    }
                    mCallState = TelephonyManager.CALL_STATE_IDLE;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    mIsOutgoing = mCallState != TelephonyManager.CALL_STATE_RINGING;

                    dismissCallShow();
                    onCallAnswered();
                    mCallState = TelephonyManager.CALL_STATE_OFFHOOK;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // Reloads the ad on each ring so it can be ready by the time the call ends.
                    initAd(CallShowService.this);
                    handlePhoneNumber(mPhoneNumber);
                    break;
            }
        }
    }

    /**
     * Creates the container on first use; onDestroy clears it only if one was created.
     */
    protected void addSubscription(tz s) {
        if (mSubscriptions == null) mSubscriptions = new xb();
        mSubscriptions.add(s);
    }

    /**
     * Throttled: the full contact list reloads only when at least 10000 ms have passed since
     * mLastUpdateTime. For example, a change 4000 ms after a call screen appeared reloads only the
     * favorites, which reload on every change.
     */
    private ContentObserver mContactsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (System.currentTimeMillis() - mLastUpdateTime >= 10000) {
                refreshContactList();
            }
            refreshFavorites();
        }
    };

    private void refreshContactList() {
        // The query runs on the application's executor and only the result is posted back through
        // mHandler; any exception is printed and the stored list is left as it was.
        CallShowApplication.getExecutor().execute(() -> {
            try {
                final List<ContactEntry> list = ContactHelper.getContacts(getApplicationContext());
                mHandler.post(() -> CallShowApplication.getInstance().setContacts(list));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void refreshFavorites() {
        CallShowApplication.getExecutor().execute(() -> {
            try {
                final List<ContactEntry> list =ContactHelper.getFavoriteContacts(getApplicationContext());
                mHandler.post(() -> CallShowApplication.getInstance().setFavoriteContacts(list));

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
