/*
 * Drives PhoneLogin both as the login route and as the binding page opened from AccountManager,
 * reading each SMS code from backend.lastCode as if from the phone. Helpers type into fields,
 * click, and return the message of the dialog a step brings up. The countdown test advances the
 * main looper's clock with idleFor instead of sleeping.
 */
package com.dordetor.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Phone login and the account page (phone binding, log-out) through the stand-in back end. */
public class PhoneLoginTest extends SdkTestBase {

    static PhoneLogin openPhoneLogin(GameActivity game) {
        // Setting firstRun to false skips the terms page, so the login page is started directly.
        prefs(game).edit().putBoolean("firstRun", false).apply();
        game.kit.sdk_login();
        sdk_login login = next(game, sdk_login.class);
        click(login, "btnPhoneLogin");
        return next(login, PhoneLogin.class);
    }

    /** Runs the action and returns the message of the dialog that it brings up. */
    static String dialogAfter(Runnable action) {
        // Keeping the current dialog lets the wait tell a new dialog from one left by an earlier
        // step, compared by identity.
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return dialogText("dialogMessage");
    }

    static String type(PhoneLogin page, String field, String text) {
        ((EditText) view(page, field)).setText(text);
        return text;
    }

    static String requestCode(PhoneLogin page, String phone) {
        type(page, "phonefield", phone);
        return dialogAfter(() -> click(page, "verify"));
    }

    @Test
    public void codeCountsDownThenLogsInWithType7() {
        GameActivity game = startGame("ABC_G");
        PhoneLogin page = openPhoneLogin(game);
        ((Spinner) view(page, "nationspinner")).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(852, page.countryCode);

        assertTrue(requestCode(page, "61234567").contains("61234567"));
        String code = backend.lastCode("61234567");
        TextView button = view(page, "verify");
        // The request starts a 60-second countdown on the button; a click during it only shows a
        // wait toast.
        assertEquals("60秒", button.getText().toString());
        click(page, "verify");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("請等待59秒"));
        // After 30 looper seconds the label reads about 30; the regex allows 29 to 31 for where
        // the tick lands. The next 32 seconds pass the full 60, and the label returns to its idle
        // text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(button.getText().toString().matches("(29|30|31)秒"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
        assertEquals("獲取驗證碼", button.getText().toString());

        type(page, "typeverification", code); // a second request would have replaced this code
        click(page, "phonelogin");
        waitFor(() -> game.last("login") != null);
        assertEquals(prefs(game).getString("Guid_7", null) + ":" + prefs(game).getString("Token_7", null), game.last("login"));
        assertTrue(prefs(game).getString("Uid_7", "").length() > 0);
        assertEquals(7, game.kit.sdk_getLoginType());
        assertTrue(page.isFinishing());
    }

    @Test
    public void gameLogAndServerListUseThePhoneAccount() {
        GameActivity game = startGame("ABC_G");
        loginAsGuest(game);
        prefs(game).edit().putBoolean("SDK_LOGIN", false).apply(); // logged out, as the account page does
        PhoneLogin page = openPhoneLogin(game);
        requestCode(page, "61234567");
        type(page, "typeverification", backend.lastCode("61234567"));
        game.events.clear();
        click(page, "phonelogin");
        waitFor(() -> game.last("login") != null);
        // The login event is guid:token, so the guid is everything before the first colon.
        String guid = game.last("login").substring(0, game.last("login").indexOf(':'));

        // The back end's game logs last for the whole JVM, so the count is taken first and the
        // entry at that index is this test's own.
        int before = backend.gameLogs().size();
        game.kit.doGameLog();
        game.kit.getServerList();
        waitFor(() -> backend.gameLogs().size() > before && game.last("servers") != null);
        assertEquals(guid, backend.gameLogs().get(before).get("Guid"));
        assertTrue(backend.paths().contains("/fac_service/ServerList/ABC/" + guid));
    }

    @Test
    public void refusalsShowServerReasonAndBackReturnsToLogin() {
        GameActivity game = startGame("ABC_G");
        PhoneLogin page = openPhoneLogin(game);
        assertEquals(886, page.countryCode);
        // An empty number is refused: the label keeps its idle text and second stays 0, so no
        // countdown started.
        String refused = requestCode(page, "");
        assertEquals("獲取驗證碼", ((TextView) view(page, "verify")).getText().toString());
        assertEquals(0, page.second);
        assertTrue(refused.length() > 0);

        requestCode(page, "98765432");
        String code = backend.lastCode("98765432");
        // Any six digits other than the real code; 111111 is used only when the code happens to be
        // 000000.
        type(page, "typeverification", code.equals("000000") ? "111111" : "000000");
        String reason = dialogAfter(() -> click(page, "phonelogin"));
        waitFor(() -> game.last("error") != null);
        assertEquals(reason, game.last("error"));
        assertNull(game.last("login"));

        page.onBackPressed();
        // Back from the phone page reopens the login page with GAME_ID ABC, taken from the ABC_G
        // tag.
        assertEquals("ABC", next(page, sdk_login.class).getIntent().getStringExtra("GAME_ID"));
    }

    @Test
    public void accountPageBindsPhoneThenLogsOut() {
        GameActivity game = startGame("ABC_G");
        loginAsGuest(game);
        String uid = prefs(game).getString("Uid_0", null);
        game.kit.sdk_account();
        AccountManager account = next(game, AccountManager.class);
        assertEquals(uid, ((TextView) view(account, "showUID")).getText().toString());

        click(account, "btnBind");
        PhoneLogin bind = next(account, PhoneLogin.class);
        requestCode(bind, "87654321");
        String code = backend.lastCode("87654321");
        type(bind, "typeverification", code);
        assertEquals("手機門號綁定成功", dialogAfter(() -> click(bind, "phonelogin")));
        // Binding stores SGAccID as SG followed by the guest's uid, so uid 12345678 gives
        // SG12345678.
        assertEquals("SG" + uid, prefs(game).getString("SGAccID", null));
        bind.onBackPressed();
        account = next(bind, AccountManager.class);

        game.events.clear();
        click(account, "btnLogout");
        waitFor(() -> game.last("logout") != null);
        assertEquals("LogOut", game.last("logout"));
        // After the log-out the login page opens without a new login, and once the looper is idle
        // its guest button is enabled.
        game.kit.sdk_login();
        sdk_login login = next(game, sdk_login.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.sdkLoginButton.isEnabled());
        assertNull(game.last("login"));
    }
}
