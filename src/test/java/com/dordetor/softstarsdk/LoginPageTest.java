/*
 * Drives the login flows end to end on the Robolectric main looper. Each test starts a
 * GameActivity, asks its kit for the login page, clicks views found by id name, and builds each
 * started page with next or awaitNext. Results come from the game's recorded events and from the
 * kit's shared preferences. There, keys such as Uid_0 hold the guest, Guid_7 and Token_7 hold the
 * phone account, and unsuffixed keys hold the Facebook account. The back end keeps its accounts
 * for the whole JVM, so each test makes its own guest, phone number or Facebook id.
 */
package com.dordetor.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.facebook.login.LoginManager;
import com.koushikdutta.ion.Ion;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Terms page, automatic login, account recovery, Facebook login, login type. */
public class LoginPageTest extends SdkTestBase {

    /**
     * Clears the recorded events first, so a later wait on game.last("login") sees only a login
     * that this page brings about, not one from an earlier step.
     */
    static sdk_login loginPage(GameActivity game) {
        game.events.clear();
        game.kit.sdk_login();
        return next(game, sdk_login.class);
    }

    @Test
    public void firstRunShowsTermsThenLoginPage() {
        GameActivity game = startGame("ABC_G");
        // A fresh game has no firstRun flag yet (it reads as true below), so the empty-string
        // overload of sdk_login opens the terms page first.
        game.kit.sdk_login("");
        sdk_login terms = next(game, sdk_login.class);
        assertTrue(text(terms, "showcontract").startsWith("服務條款"));
        assertTrue(text(terms, "showprivacy").startsWith("隱私權政策"));
        Button confirm = view(terms, "login");
        CheckBox agree = view(terms, "agree");
        assertFalse(confirm.isEnabled());
        // performClick calls the listener even on a disabled button, so this checks the page's own
        // guard: a toast and no started activity.
        confirm.performClick();
        assertEquals("請同意以上條款後進行登入", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(terms).getNextStartedActivity());
        // Each click toggles the box; the third click leaves it checked for the confirm below.
        agree.performClick();
        assertTrue(confirm.isEnabled());
        agree.performClick();
        assertFalse(confirm.isEnabled());
        agree.performClick();
        confirm.performClick();
        assertTrue(terms.isFinishing());
        sdk_login login = next(terms, sdk_login.class);
        for (String b : List.of("btnSDKLogin", "btnFBLogin", "btnPhoneLogin", "btnRecover")) {
            assertEquals(View.VISIBLE, view(login, b).getVisibility());
        }
        assertFalse(prefs(game).getBoolean("firstRun", true));
    }

    @Test
    public void resumedLoginPageLogsStoredGuestAndPhoneInByToken() {
        GameActivity game = startGame("ABC_G");
        String guest = loginAsGuest(game);
        // The stored guest is replayed without any click: same guid:token, login type 3, and the
        // page closes itself.
        sdk_login auto = loginPage(game);
        waitFor(() -> game.last("login") != null);
        assertEquals(guest, game.last("login"));
        assertEquals(3, game.kit.sdk_getLoginType());
        assertTrue(auto.isFinishing());

        // Clearing SDK_LOGIN turns the automatic login off, so the buttons are used instead.
        prefs(game).edit().putBoolean("SDK_LOGIN", false).apply();
        sdk_login login = loginPage(game);
        click(login, "btnPhoneLogin");
        PhoneLogin phone = next(login, PhoneLogin.class);
        // Gives a number from 900000000 to 999999998 that changes per run, so no code left by
        // another test for the same number ends the wait early; for example nanoTime % 99999999 ==
        // 12345 gives 900012345.
        String number = String.valueOf(900000000 + System.nanoTime() % 99999999);
        ((EditText) view(phone, "phonefield")).setText(number);
        click(phone, "verify");
        waitFor(() -> backend.lastCode(number) != null);
        ((EditText) view(phone, "typeverification")).setText(backend.lastCode(number));
        click(phone, "phonelogin");
        waitFor(() -> game.last("login") != null);
        String phoneLogin = game.last("login");
        assertEquals(prefs(game).getString("Guid_7", null) + ":" + prefs(game).getString("Token_7", null), phoneLogin);

        // SDK_LOGIN is not cleared again, so this expects the phone login to have turned automatic
        // login back on and to replay the phone account as type 7.
        loginPage(game);
        waitFor(() -> game.last("login") != null);
        assertEquals(phoneLogin, game.last("login"));
        assertEquals(7, game.kit.sdk_getLoginType());
    }

    @Test
    public void recoverLogsGuestInWithItsUidAndPassword() {
        GameActivity game = startGame("ABC_G");
        loginAsGuest(game);
        String uid = prefs(game).getString("Uid_0", null), guid = prefs(game).getString("Guid_0", null);
        prefs(game).edit().putBoolean("SDK_LOGIN", false).apply();
        sdk_login login = loginPage(game);
        click(login, "btnRecover");
        ((EditText) view(login, "typeAccount")).setText(uid);
        EditText pwd = view(login, "typePwd");

        // Five characters are refused on the page itself: the toast shows and Ion has no request
        // pending for this page.
        pwd.setText("12345");
        click(login, "findaccountlogin");
        assertEquals("請確認密碼長度正確", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Ion.getDefault(login).getPendingRequestCount(login));
        pwd.setText("wrongpass");
        click(login, "findaccountlogin");
        // loginPage cleared the events, so the wrong password must leave exactly this one error
        // entry.
        waitFor(() -> game.last("error") != null);
        assertEquals(List.of("error:密碼錯誤，請重新輸入"), game.events);
        assertEquals("密碼錯誤，請重新輸入", dialogText("dialogMessage"));

        pwd.setText(prefs(game).getString("RecoveryID_0", null));
        click(login, "findaccountlogin");
        waitFor(() -> game.last("login") != null);
        assertTrue(game.last("login").startsWith(guid + ":"));
        assertEquals(6, game.kit.sdk_getLoginType());
    }

    @Test
    public void facebookLoginShowsAccountFirstTimeOnly() {
        GameActivity game = startGame("ABC_G");
        prefs(game).edit().putBoolean("firstRun", false).apply();
        sdk_login login = loginPage(game);
        click(login, "btnFBLogin");
        // No Facebook test user is set (setUpDevice clears it), so the press only disables the
        // other buttons until the looper drains, then all four are enabled again and no page or
        // FBID results.
        assertFalse(login.sdkLoginButton.isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.fbLoginButton.isEnabled() && login.sdkLoginButton.isEnabled()
                && login.recoverButton.isEnabled() && login.phoneLoginButton.isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(prefs(game).getString("FBID", null));

        LoginManager.setTestUser("fb" + System.nanoTime(), "fan@example.com");
        click(login, "btnFBLogin");
        InstantLogin instant = awaitNext(login, InstantLogin.class);
        // A fresh Facebook id makes this a first login, so InstantLogin opens with the showidfb
        // layout and shows the unsuffixed Uid and RecoveryID.
        assertEquals(instant.getResources().getIdentifier("showidfb", "layout", instant.getPackageName()), instant.layoutId);
        assertEquals(prefs(game).getString("Uid", null), text(instant, "showUID"));
        assertEquals(prefs(game).getString("RecoveryID", null), text(instant, "showPwd"));
        click(instant, "btnSDKLogin");
        waitFor(() -> game.last("login") != null);
        String fb = prefs(game).getString("Guid", null) + ":" + prefs(game).getString("Token", null);
        assertEquals(fb, game.last("login"));
        assertEquals(4, game.kit.sdk_getLoginType());

        prefs(game).edit().putBoolean("SDK_LOGIN", false).apply();
        sdk_login again = loginPage(game);
        // A repeat Facebook login with the same user reports the same guid:token directly and
        // opens no InstantLogin page.
        click(again, "btnFBLogin");
        waitFor(() -> game.last("login") != null);
        assertEquals(fb, game.last("login"));
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void loginTypeIsZeroBeforeAnyLogin() {
        assertEquals(0, startGame("ABC_G").kit.sdk_getLoginType());
    }
}
