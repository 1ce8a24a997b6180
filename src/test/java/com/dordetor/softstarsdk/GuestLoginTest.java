/*
 * Drives guest login from sdk_login through the login page and, for a new guest, the InstantLogin
 * account page. The tests then check what lands in slot 0 of the prefs (Uid_0, RecoveryID_0,
 * Guid_0, Token_0) and in the game's login and error events. A second login reuses the stored
 * token. Each test clears firstRun before calling sdk_login.
 */
package com.dordetor.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Guest login through the stand-in back end. */
public class GuestLoginTest extends SdkTestBase {

    @Test
    public void newGuestSeesItsAccountThenReturnsByToken() {
        GameActivity game = startGame("ABC_G");
        prefs(game).edit().putBoolean("firstRun", false).apply();
        game.kit.sdk_login();
        sdk_login login = next(game, sdk_login.class);
        click(login, "btnSDKLogin");
        // The guest account is created in the background, so the account page is awaited rather
        // than read at once.
        InstantLogin instant = awaitNext(login, InstantLogin.class);

        // The page shows the UID and recovery ID that were saved in slot 0.
        assertEquals(prefs(game).getString("Uid_0", null), text(instant, "showUID"));
        assertEquals(prefs(game).getString("RecoveryID_0", null), text(instant, "showPwd"));
        // A new guest reports login type 0; a return by token reports 3.
        assertEquals(0, game.kit.sdk_getLoginType());
        // The account page is saved through MediaStore as a JPEG.
        assertEquals("image/jpg", MediaStoreProvider.saved.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        click(instant, "btnSDKLogin");
        waitFor(() -> game.last("login") != null);
        List<Intent> sent = shadowOf(game.getApplication()).getBroadcastIntents();
        assertEquals(game.getPackageName(), sent.get(sent.size() - 1).getPackage()); // the token stays in this app
        String guid = prefs(game).getString("Guid_0", null);
        assertTrue(guid.startsWith("G."));
        // The login event carries the guest ID and the token joined by a colon.
        assertEquals(guid + ":" + prefs(game).getString("Token_0", null), game.last("login"));

        game.events.clear();
        // With SDK_LOGIN cleared, sdk_login opens the login page again.
        prefs(game).edit().putBoolean("SDK_LOGIN", false).apply();
        game.kit.sdk_login();
        sdk_login again = next(game, sdk_login.class);
        click(again, "btnSDKLogin");
        waitFor(() -> game.last("login") != null);
        // The same guest ID comes back; the token part is not compared.
        assertTrue(game.last("login").startsWith(guid + ":"));
        assertEquals(3, game.kit.sdk_getLoginType());
    }

    @Test
    public void beforeAndroid10TheScreenshotFileHasTheLaidOutPage() {
        GameActivity game = startGame("ABC_G");
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field shared by every test, so it is forced to 28 for the older
        // storage path and restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            prefs(game).edit().putBoolean("firstRun", false).apply();
            game.kit.sdk_login();
            sdk_login login = next(game, sdk_login.class);
            click(login, "btnSDKLogin");
            InstantLogin instant = awaitNext(login, InstantLogin.class);
            // A width over 1 shows the page was laid out before the bitmap was taken, and the
            // bitmap matches the page's size.
            assertTrue(instant.layoutView.getWidth() > 1);
            assertEquals(instant.layoutView.getWidth(), instant.layoutBitmap.getWidth());
            assertEquals(instant.layoutView.getHeight(), instant.layoutBitmap.getHeight());
            // Exactly one non-empty file is written to Pictures/Screenshots.
            File[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots").listFiles();
            assertEquals(1, saved.length);
            assertTrue(saved[0].length() > 0);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void unknownTokenGivesDialogAndError() {
        GameActivity game = startGame("ABC_G");
        // Slot 0 holds a token the back end does not know.
        prefs(game).edit().putBoolean("firstRun", false).putString("Uid_0", "99999999")
                .putString("AccID_0", "A99999999").putString("Token_0", "nosuchtoken").apply();
        game.kit.sdk_login();
        sdk_login login = next(game, sdk_login.class);
        click(login, "btnSDKLogin");
        waitFor(() -> game.last("error") != null);
        String reason = game.last("error");
        assertTrue(reason.length() > 0);
        // The dialog shows the same reason as the error event, and the login button is enabled
        // again.
        assertEquals(reason, dialogText("dialogMessage"));
        assertTrue(login.sdkLoginButton.isEnabled());
    }
}
