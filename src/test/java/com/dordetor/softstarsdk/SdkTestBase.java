/*
 * Supplies every SDK test with the shared back end, with a GameActivity that turns each kit
 * callback into a "kind:payload" string, and with helpers that find views by id name, follow the
 * next started Activity and poll the main looper. Tests chain them: startGame builds the game and
 * kit calls start pages. next or awaitNext builds each page from the intent the previous one sent,
 * and waitFor runs posted work until an event appears. setUpDevice resets static device state
 * before each test, while the back end's data stays for the whole JVM.
 */
package com.dordetor.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsSpinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.facebook.login.LoginManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import stubserver.BackendRunner;
import stubserver.SdkBackend;

/** Shared test setup: a game's Activity that uses the kit, and ways to drive the SDK's pages. */
@RunWith(BackendRunner.class)
@Config(shadows = SdkTestBase.DeviceSpinner.class)
public abstract class SdkTestBase {
    /**
     * The instance BackendRunner started; its data is shared by all tests in the JVM.
     */
    public static final SdkBackend backend = BackendRunner.BACKEND;

    /** The game's Activity, written as a game writes it; it records what the kit reports. */
    public static class GameActivity extends Activity {
        public dordetorCoreKit kit;
        public final List<String> events = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String tag = getIntent().getStringExtra("tag");
            // A game started without a tag extra uses ABC_G.
            kit = new dordetorCoreKit(this, tag == null ? "ABC_G" : tag);
            kit.setOnLoginEvent(new dordetorCoreKit.OnLoginEvent() {
                // A login is kept as login:guid:token, so last("login") returns guid:token.
                @Override public void onSuccess(String guid, String token) { events.add("login:" + guid + ":" + token); }
                @Override public void onError(String errorInfo) { events.add("error:" + errorInfo); }
            });
            kit.setOnBuyEvent(result -> events.add("buy:" + result));
            kit.setOnCheckPurchaseEvent(result -> events.add("check:" + result));
            kit.setOnVersionEvent(result -> events.add("version:" + result));
            kit.setOnLogoutEvent(result -> events.add("logout:" + result));
            kit.setOnGetServerListEvent(result -> events.add("servers:" + result));
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Any result returned to the game calls showLorneRexView again.
            kit.showLorneRexView();
        }

        /**
         * Scans from the newest event back; the colon in the prefix keeps "login" from matching
         * "logout:" entries. For events [login:7:t, error:x], last("login") gives "7:t", and no
         * match gives null.
         */
        public String last(String kind) {
            for (int i = events.size() - 1; i >= 0; i--) {
                if (events.get(i).startsWith(kind + ":")) return events.get(i).substring(kind.length() + 1);
            }
            return null;
        }
    }

    /** A device's media store: keeps what is saved into it (Robolectric's own refuses "image/jpg"). */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so tests can inspect what was saved; setUpDevice clears it before each test.
         */
        public static final List<ContentValues> saved = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            saved.add(values);
            // Each insert gets the next count: the first returns the given URI with /1 appended.
            return Uri.withAppendedPath(uri, String.valueOf(saved.size()));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Every open gets a new empty temporary file, deleted when the JVM exits, opened
                // in the requested mode.
                File file = File.createTempFile("media", ".jpg");
                file.deleteOnExit();
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A device's spinner: selecting the item already selected calls no listener (Robolectric's does). */
    @Implements(AbsSpinner.class)
    public static class DeviceSpinner extends ShadowAbsSpinner {
        @RealObject AbsSpinner spinner;

        @Implementation
        protected void setSelection(int position) {
            // @Direct makes the reflector call the framework's own AbsSpinner.setSelection rather
            // than this shadow, so the call does not loop back here.
            reflector(SpinnerReflector.class, spinner).setSelection(position);
        }
    }

    @ForType(AbsSpinner.class)
    interface SpinnerReflector {
        @Direct
        void setSelection(int position);
    }

    @Before
    public void setUpDevice() {
        MediaStoreProvider.saved.clear();
        BillingClient.clearTestPurchases();
        LoginManager.setTestUser(null, null);
        // Registered under the media store authority so content resolver calls on MediaStore URIs
        // reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    public static GameActivity startGame(String tag) {
        Intent intent = new Intent().putExtra("tag", tag);
        return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
    }

    public static SharedPreferences prefs(Activity activity) {
        // The kit's preferences, read from the file named Preference in private mode (0).
        return activity.getSharedPreferences("Preference", 0);
    }

    /** Runs the main looper until the condition holds, at most 20 s (Ion answers on it). */
    public static void waitFor(BooleanSupplier condition) {
        // The condition is checked before each round. A round runs all due main-looper tasks, then
        // sleeps 10 ms so network threads can post their answers. After 20000 ms it fails with an
        // AssertionError, as it also does if interrupted.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The page that the given Activity started next, created as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> page) {
        // getNextStartedActivity removes the intent from the queue, so each page is taken once and
        // must already have been started. setup() runs create, start and resume with that same
        // intent, extras included.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    /** Waits for the given Activity to start a page, then creates it. */
    public static <T extends Activity> T awaitNext(Activity from, Class<T> page) {
        Intent[] started = new Intent[1];
        // The one-element array carries the intent out of the lambda; it is kept inside the
        // condition because reading the queue consumes it.
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(page.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(page, started[0]).setup().get();
    }

    public static <T extends View> T view(Activity activity, String idName) {
        // The id name is resolved at run time, and the result is cast to whatever type the caller
        // assigns, so a wrong type fails there with ClassCastException.
        return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }

    /** The text of the TextView of that id name under the given view. */
    public static String text(View root, String idName) {
        TextView text = root.findViewById(root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName()));
        return text.getText().toString();
    }

    public static String text(Activity activity, String idName) {
        return text(activity.getWindow().getDecorView(), idName);
    }

    public static void click(Activity activity, String idName) {
        view(activity, idName).performClick();
    }

    /** The text shown by the newest dialog's view of that id name. */
    public static String dialogText(String idName) {
        // Always reads the most recent dialog, so callers must first wait for the right one, as
        // dialogAfter does.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), idName);
    }

    /** Agrees the terms (as a first run would) and logs a new guest in through the login page. */
    public static String loginAsGuest(GameActivity game) {
        // Events are not cleared here, so the game must have no earlier login event, or the wait
        // ends at once on the old one.
        prefs(game).edit().putBoolean("firstRun", false).apply();
        game.kit.sdk_login();
        sdk_login login = next(game, sdk_login.class);
        click(login, "btnSDKLogin");
        // The guest button opens InstantLogin only after a server answer, hence awaitNext;
        // InstantLogin's own guest button then completes the login.
        InstantLogin instant = awaitNext(login, InstantLogin.class);
        click(instant, "btnSDKLogin");
        waitFor(() -> game.last("login") != null);
        return game.last("login");
    }
}
