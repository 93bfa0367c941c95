/*
 * A notification listener that keeps a way to answer the current call so an in-app event can
 * trigger it. Every posted notification is scanned for an action whose title matches one of
 * several localized words for answering, and the last match is kept in mAnswerIntent. On Lollipop
 * and later it also tracks a MediaController owned by the telecom server package, taken from the
 * sessions active at creation and from later session changes. A bus event of type 16, observed
 * through subscribeToEvents, calls answerCall. That method sends the stored intent or, if none is
 * stored, dispatches a headset-hook key event to the controller.
 */
package com.welvelio.callshow.ui.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;

import com.welvelio.callshow.CallShowApplication;

import app.common.AppBus;
import app.common.BusEvent;
import g.c.tz;
import g.c.uc;
import g.c.ug;
import g.c.xb;

import java.util.List;

@SuppressLint("OverrideAbstract")
public class NotificationService extends NotificationListenerService {
    /**
     * Set only by findAnswerAction and kept until another match replaces it; answerCall prefers it
     * over the media controller.
     */
    private PendingIntent mAnswerIntent;
    /**
     * Telecom-package controller. Registration at creation takes the last matching session, while
     * later session changes fill it only while it is null.
     */
    private MediaController mMediaController = null;

    private xb mSubscriptions;

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        // Subscribes and registers before super.onCreate. getActiveSessions with this listener's
        // component throws a SecurityException without notification access, and
        // registerMediaSessionListener catches and prints it.
        subscribeToEvents();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            registerMediaSessionListener();
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Clears the event subscription so that answerCall is no longer triggered after
        // destruction.
        if (this.mSubscriptions != null) this.mSubscriptions.clear();
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        findAnswerAction(sbn);
    }

    /**
     * Both overloads route to findAnswerAction, so the scan runs whichever one the system calls.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn, RankingMap rankingMap) {
        findAnswerAction(sbn);
    }

    /**
     * Needs KitKat for Notification.actions. It compares each action title, ignoring case, against
     * a fixed list of localized answer labels and keeps the last matching action's intent. Any
     * exception is printed and ends the scan, and whatever was stored before stays in place.
     */
    private void findAnswerAction(StatusBarNotification sbn) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && sbn.getNotification().actions != null) {
                for (Notification.Action action : sbn.getNotification().actions) {
                    if (action.title.toString().equalsIgnoreCase("接听") ||
                            action.title.toString().equalsIgnoreCase("Answer") ||
                            action.title.toString().equalsIgnoreCase("\ufffd\ufffd\ufffd\ufffd") ||
                            action.title.toString().equalsIgnoreCase("?????") ||
                            action.title.toString().equalsIgnoreCase("Antworten") ||
                            action.title.toString().equalsIgnoreCase("R\ufffd\ufffdpondre") ||
                            action.title.toString().equalsIgnoreCase("Responda") ||
                            action.title.toString().equalsIgnoreCase("?????") ||
                            action.title.toString().equalsIgnoreCase("Responder") ||
                            action.title.toString().equalsIgnoreCase("Risposta") ||
                            action.title.toString().equalsIgnoreCase("Cevap") ||
                            action.title.toString().equalsIgnoreCase("Menjawab")
                        ) {
                        this.mAnswerIntent = action.actionIntent;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only event type 16 has an effect; other types are ignored, and errors from the stream are
     * printed.
     */
    private void subscribeToEvents() {
        addSubscription(AppBus.getInstance().toObservable(BusEvent.class)
                .a(uc.b())
                .a(new ug() {
                    @Override
                    public void call(Object o) {
                        switch (((BusEvent) o).type) {
                            case 16:
                                NotificationService.this.answerCall();
                                break;
                        }
                    }
                }, new ug() {
                    @Override
                    public void call(Object throwable) {
                        handleError((Throwable) throwable);
                    }

                    public void handleError(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void registerMediaSessionListener() {
        try {
            MediaSessionManager mediaSessionManager = (MediaSessionManager) CallShowApplication.getInstance().getSystemService(Context.MEDIA_SESSION_SERVICE);

            if (mediaSessionManager != null) {
                // Lists the sessions currently active for this listener's component; only a
                // controller from the telecom server package is kept, and the last one wins if
                // several match.
                List<MediaController> controllers = mediaSessionManager.getActiveSessions(new ComponentName(CallShowApplication.getInstance(), NotificationService.class));

                for (MediaController mediaController : controllers) {
                    if ("com.android.server.telecom".equals(mediaController.getPackageName())) this.mMediaController = mediaController;
                }

                // Later session changes fill the controller only if none is held yet, so a telecom
                // controller already held is not replaced by a newer one.
                mediaSessionManager.addOnActiveSessionsChangedListener(new MediaSessionManager.OnActiveSessionsChangedListener() {
                    @Override
                    public void onActiveSessionsChanged(List<MediaController> list) {
                        try {
                            for (MediaController mediaController : list) {
                                if ("com.android.server.telecom".equals(mediaController.getPackageName())) {
                                    if (NotificationService.this.getMediaController() == null) NotificationService.this.setMediaController(mediaController);
                                }
                            }
                        } catch (SecurityException ex) {
                            ex.printStackTrace();
                        }
                    }
                }, new ComponentName(CallShowApplication.getInstance(), NotificationService.class));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public MediaController getMediaController() {
        return this.mMediaController;
    }

    public void setMediaController(MediaController mediaController) {
        this.mMediaController = mediaController;
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn, RankingMap rankingMap) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    protected void addSubscription(tz s) {
        if (this.mSubscriptions == null) this.mSubscriptions = new xb();
        this.mSubscriptions.add(s);
    }

    /**
     * Prefers the notification's answer action. Without it, on Lollipop and later, sends a
     * KEYCODE_HEADSETHOOK up event to the telecom media controller. With neither available the
     * method does nothing, and a cancelled intent is printed with no fallback attempted.
     */
    private void answerCall() {
        if (this.mAnswerIntent != null) {
            try {
                this.mAnswerIntent.send();
            } catch (PendingIntent.CanceledException ex) {
                ex.printStackTrace();
            }
        } else {
            if (this.mMediaController == null) {
                this.mMediaController = getMediaController();
            }
            if (this.mMediaController != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.mMediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
            }
        }
    }
}
