package com.dordetor.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore;

import org.junit.Test;

/** J3: guest login through the stand-in back end. */
public class GuestLoginTest extends SdkTestBase {

    @Test
    public void newGuestSeesItsAccountThenReturnsByToken() {
        GameActivity game = startGame("ABC_G");
        prefs(game).edit().putBoolean("firstRun", false).apply();
        game.kit.sdk_login();
        sdk_login login = next(game, sdk_login.class);
        click(login, "btnSDKLogin");
        InstantLogin instant = awaitNext(login, InstantLogin.class);

        assertEquals(prefs(game).getString("Uid_0", null), text(instant, "showUID"));
        assertEquals(prefs(game).getString("RecoveryID_0", null), text(instant, "showPwd"));
        assertEquals(0, game.kit.sdk_getLoginType());
        assertEquals("image/jpg", MediaStoreProvider.saved.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        click(instant, "btnSDKLogin");
        waitFor(() -> game.last("login") != null);
        String guid = prefs(game).getString("Guid_0", null);
        assertTrue(guid.startsWith("G."));
        assertEquals(guid + ":" + prefs(game).getString("Token_0", null), game.last("login"));

        game.events.clear();
        prefs(game).edit().putBoolean("SDK_LOGIN", false).apply();
        game.kit.sdk_login();
        sdk_login again = next(game, sdk_login.class);
        click(again, "btnSDKLogin");
        waitFor(() -> game.last("login") != null);
        assertTrue(game.last("login").startsWith(guid + ":"));
        assertEquals(3, game.kit.sdk_getLoginType());
    }

    @Test
    public void unknownTokenGivesDialogAndError() {
        GameActivity game = startGame("ABC_G");
        prefs(game).edit().putBoolean("firstRun", false).putString("Uid_0", "99999999")
                .putString("AccID_0", "A99999999").putString("Token_0", "nosuchtoken").apply();
        game.kit.sdk_login();
        sdk_login login = next(game, sdk_login.class);
        click(login, "btnSDKLogin");
        waitFor(() -> game.last("error") != null);
        String reason = game.last("error");
        assertTrue(reason.length() > 0);
        assertEquals(reason, dialogText("dialogMessage"));
        assertTrue(login.sdkLoginButton.isEnabled());
    }
}
