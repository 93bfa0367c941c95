/*
 * Robolectric tests of call handling. They check how a started CallShowService reacts to
 * phone-state changes: the call screen, the flash, hang-up of listed numbers, call-log cleanup,
 * contact reloads, settings and ads. They also check how NotificationService turns an answer event
 * into a notification action or a media key. Shadows count endCall and record media keys, and
 * TableProvider serves the call-log and contacts tables from memory. Time moves only when the main
 * looper is idled, which also drives the blinking and the services' clock.
 */
package com.welvelio.callshow;

import android.app.*;
import android.content.*;
import android.database.*;
import android.database.sqlite.*;
import android.hardware.camera2.*;
import android.media.*;
import android.media.session.*;
import android.net.*;
import android.os.*;
import android.os.Process;
import android.provider.*;
import android.provider.ContactsContract.Contacts;
import android.service.notification.*;
import android.telecom.*;
import android.telephony.*;
import android.view.*;
import android.widget.TextView;

import com.welvelio.callshow.ui.service.CallShowService;
import com.welvelio.callshow.ui.service.NotificationService;

import app.common.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

import static com.welvelio.callshow.TestSupport.busEvents;
import static com.welvelio.callshow.TestSupport.waitUntil;
import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Instrumented, the services' System.currentTimeMillis() follows the looper. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CallHandlingTest.ShadowEndCall.class, CallHandlingTest.ShadowKeyedController.class},
        instrumentedPackages = "com.welvelio.callshow.ui.service")
public class CallHandlingTest {
    // Replaces TelecomManager.endCall so hang-ups can be counted.
    @Implements(TelecomManager.class)
    public static class ShadowEndCall extends ShadowTelecomManager {
        /**
         * Static, so the count carries across tests unless start() resets it.
         */
        static int sEnded;

        @Implementation
        @Override
        public boolean endCall() {
            // Pre-increment and then compare: the count always rises and the result is always
            // true.
            return ++sEnded > 0;
        }
    }

    // Records each media-button key sent to a controller instead of dispatching it.
    @Implements(MediaController.class)
    public static class ShadowKeyedController extends ShadowMediaController {
        /**
         * One list per controller shadow, read back through telecomControllerKeys().
         */
        final List<KeyEvent> mKeys = new ArrayList<>();

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent) {
            return mKeys.add(keyEvent);
        }
    }

    static class TableProvider extends ContentProvider {
        /**
         * create(null) opens an in-memory database that lasts as long as the provider.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        /**
         * insert is a VALUES clause whose ? marks take values in order, so (?, ?), (?, ?) with 1,
         * 100, 2, 200 gives two rows.
         */
        TableProvider(String authority, String columns, String insert, Object... values) {
            db.execSQL("CREATE TABLE t (" + columns + ")");
            db.execSQL("INSERT INTO t VALUES " + insert, values);
            // Registering under the authority sends every resolver call for it here, whatever the
            // rest of the Uri says.
            ShadowContentResolver.registerProviderInternal(authority, this);
        }

        /**
         * The Uri is ignored; projection, selection and sort order go straight to table t, so its
         * column names must match the real provider's.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return db.query("t", p, s, a, null, null, o); }
        @Override public int delete(Uri uri, String selection, String[] args) { return db.delete("t", selection, args); }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    // These shadows expose the overlay views that were added and the torch state that was set.
    private final ShadowWindowManagerImpl mWindows = Shadow.extract(mApp.getSystemService(WindowManager.class));
    private final ShadowCameraManager mCameras = Shadow.extract(mApp.getSystemService(CameraManager.class));

    private ServiceController<CallShowService> start() throws Exception {
        // The static hang-up counter is reset first, because it survives earlier tests.
        ShadowEndCall.sEnded = 0;
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // Camera 0 is the only camera, and it has a flash, so FlashUtil picks it.
        mCameras.addCamera("0", camera);
        // The torch starts off, so getTorchMode has a known value before any blink.
        mApp.getSystemService(CameraManager.class).setTorchMode("0", false);
        // create() and then startCommand with flags 0 and start id 1 run the service as a started
        // service.
        return Robolectric.buildService(CallShowService.class).create().startCommand(0, 1);
    }

    private void call(int state, String number) {
        // Sets the telephony shadow's call state and number, which its registered listeners are
        // told about.
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setCallState(state, number);
    }

    private View ringUntilScreen() throws InterruptedException {
        call(CALL_STATE_RINGING, "5550100");
        // Polls for the first overlay window instead of expecting it right after the state change.
        waitUntil(() -> !mWindows.getViews().isEmpty());
        return mWindows.getViews().get(0);
    }

    private boolean torchAfter(long millis) throws Exception {
        // Advances the main looper's clock, runs whatever blink toggles fall due in that span, and
        // then reads the torch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return mCameras.getTorchMode("0");
    }

    @Test
    public void unlistedNumberGetsCallScreenAndFlash() throws Exception {
        start();
        List<Integer> events = busEvents();
        View screen = ringUntilScreen();
        assertEquals("5550100", ((TextView) screen.findViewById(R.id.number)).getText().toString());
        // With the default mode 0 the torch toggles every 500 ms, so its state at 0 ms and at 500
        // ms must differ.
        assertNotEquals(torchAfter(0), torchAfter(500));

        screen.findViewById(R.id.accept_icon).performClick();
        // Accept posts only event 16, and no other bus event should have been seen yet.
        assertEquals(List.of(16), events);
        screen.findViewById(R.id.reject_icon).performClick();
        // Reject goes through CallHelper.endCall, which the shadow counts once.
        assertEquals(1, ShadowEndCall.sEnded);
    }

    @Test
    public void secondRingReplacesTheScreenAndADestroyedServiceIgnoresCalls() throws Exception {
        ServiceController<CallShowService> service = start();
        View first = ringUntilScreen();
        call(CALL_STATE_RINGING, "5550101");
        // The new number must leave exactly one window, and it must not be the first one.
        waitUntil(() -> mWindows.getViews().size() == 1 && mWindows.getViews().get(0) != first);
        service.destroy();
        // After destroy, going off-hook must not remove the screen, so the count stays at 1.
        call(CALL_STATE_OFFHOOK, "5550101");
        assertEquals(1, mWindows.getViews().size());
    }

    @Test
    public void listedNumberIsHungUpAndItsCallLogEntryRemoved() throws Exception {
        // Putting 5550199 in the local table marks it as a number to hang up.
        CallShowApplication.getInstance().getApplicationComponent().greenDaoHelper().getWritableDatabase()
                .execSQL("INSERT INTO contact_entry VALUES (?, ?)", new Object[]{"Spam", "5550199"});
        // Two log rows dated 100 and 200; removing the newest should leave only id 1.
        TableProvider callLog = new TableProvider("call_log", "_id INTEGER, date", "(?, ?), (?, ?)", 1, 100, 2, 200);
        AudioManager audioManager = mApp.getSystemService(AudioManager.class);
        // A non-normal mode proves the ringer is restored to what it was, not just set to normal.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        start();

        call(CALL_STATE_RINGING, "5550199");
        waitUntil(() -> ShadowEndCall.sEnded == 1);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audioManager.getRingerMode());
        assertEquals("1", DatabaseUtils.stringForQuery(callLog.db, "SELECT group_concat(_id) FROM t", null));
        // A hung-up number gets no call screen.
        assertTrue(mWindows.getViews().isEmpty());
    }

    @Test
    public void offHookDismissesScreenAndStopsFlashThenIdlePostsCallEndedOnce() throws Exception {
        start();
        List<Integer> events = busEvents();
        ringUntilScreen();
        call(CALL_STATE_OFFHOOK, "5550100");
        // Going off-hook removes the screen, and the torch then stays off through 2 s of looper
        // time.
        assertTrue(mWindows.getViews().isEmpty());
        assertFalse(torchAfter(2000));

        call(CALL_STATE_IDLE, "");
        torchAfter(2900);
        // 2.9 s after the first idle report there must still be no call-ended event.
        assertTrue(events.isEmpty());
        torchAfter(200);
        call(CALL_STATE_IDLE, "");
        torchAfter(4000);
        // Two idle reports 3.1 s apart must together give exactly one event 18.
        assertEquals(List.of(18), events);
    }

    @Test
    public void hangUpAdIsLoadedOnRingingAndShownOnHangUpWhenSwitchedOn() throws Exception {
        AdHelper ads = AdHelper.getInstance(mApp);
        start();
        // The ad switch is turned on after the service has started but before the ring.
        ads.setConfigValue("hook_phone_ad", "1");
        ringUntilScreen();
        // Ringing should have loaded full-screen ad 0.
        assertTrue(ads.isFullScreenAdReady(0));
        call(CALL_STATE_IDLE, "");
        // Going idle should show that ad, as seen in the first AdHelper log line.
        assertEquals("full-screen ad 0 shown", ShadowLog.getLogsForTag("AdHelper").get(0).msg);
    }

    @Test
    public void contactsReloadOnCallScreenAndFavoritesOnEveryChange() throws Exception {
        // The columns match Phone.DISPLAY_NAME, Phone.NUMBER and Phone.STARRED; Ann is starred and
        // Ben is not.
        TableProvider contacts = new TableProvider(ContactsContract.AUTHORITY, "display_name, data1, starred",
                "(?, ?, 1), (?, ?, 0)", "Ann", "5550111", "Ben", "5550112");
        start();
        ringUntilScreen();
        CallShowApplication app = CallShowApplication.getInstance();
        // The ring should load both lists: 2 contacts and 1 favourite.
        waitUntil(() -> app.getContacts().size() == 2 && app.getFavoriteContacts().size() == 1);

        // A new starred row plus a change notice follows, and only the favourites are expected to
        // reload.
        contacts.db.execSQL("INSERT INTO t VALUES (?, ?, 1)", new Object[]{"Cat", "5550113"});
        mApp.getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
        // Favourites reach 2 while the full list stays at 2.
        waitUntil(() -> app.getFavoriteContacts().size() == 2);
        assertEquals(2, app.getContacts().size());
        // After 10 s of looper time, a further change notice does reload the full list, to 3.
        torchAfter(10000);
        mApp.getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
        waitUntil(() -> app.getContacts().size() == 3);
    }

    @Test
    public void settingsOffShowNoScreenAndNoFlash() throws Exception {
        // Both switches are off; commit() writes them before the service is started.
        mApp.getSharedPreferences("call_show_settings", 0).edit().putBoolean("call_show_enabled", false)
                .putBoolean("flash_enabled", false).commit();
        start();
        call(CALL_STATE_RINGING, "5550100");
        // Waiting for a contacts observer gives the service time to handle the ring, so the checks
        // that follow aren't made too early.
        waitUntil(() -> !shadowOf(mApp.getContentResolver()).getContentObservers(Contacts.CONTENT_URI).isEmpty());
        assertFalse(torchAfter(1000));
        assertTrue(mWindows.getViews().isEmpty());
    }

    // Posts a dialer notification with a single action whose PendingIntent broadcasts an intent
    // named after the action title, then posts answer event 16 and runs the main looper so any
    // resulting send is delivered.
    private void postAndAnswer(NotificationService service, String actionTitle) {
        PendingIntent intent = PendingIntent.getBroadcast(mApp, 0, new Intent(actionTitle), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(mApp, "calls")
                .addAction(new Notification.Action.Builder(null, actionTitle, intent).build()).build();
        service.onNotificationPosted(new StatusBarNotification("dialer", "dialer", 1, null, 0, 0, notification,
                Process.myUserHandle(), null, 0));
        AppBus.getInstance().post(new BusEvent(16));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Registers a media controller that reports the telecom package, and returns the list of keys
    // sent to it.
    private List<KeyEvent> telecomControllerKeys() {
        MediaController controller = new MediaController(mApp, new MediaSession(mApp, "call").getSessionToken());
        shadowOf(controller).setPackageName("com.android.server.telecom");
        shadowOf(mApp.getSystemService(MediaSessionManager.class)).addController(controller);
        return ((ShadowKeyedController) Shadow.extract(controller)).mKeys;
    }

    @Test
    public void answerSendsTheKeptAnswerActionOnly() {
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        // A notification with only Decline must send nothing.
        postAndAnswer(service, "Decline");
        assertTrue(shadowOf(mApp).getBroadcastIntents().isEmpty());
        postAndAnswer(service, "Answer");
        // With an Answer action present, Answer must be the intent broadcast.
        assertEquals("Answer", shadowOf(mApp).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void withoutActionTheTelecomSessionGetsHeadsetHook() {
        List<KeyEvent> first = telecomControllerKeys();
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        postAndAnswer(service, "Decline");
        // With no Answer action, the first key the telecom controller receives is a headset-hook
        // key-up.
        assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, first.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, first.get(0).getAction());
    }
}
