/*
 * Exercises kit calls that reach the back end or the Facebook and AppsFlyer SDKs. Results are read
 * from started intents, dialogs, toasts, the game's listener events, the backend field's records
 * and the lists kept on the SDK classes. Tests that change the backend's latest version or its
 * down state restore the default in finally.
 */
package com.dordetor.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.WebView;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The kit's other calls, through the stand-in back end and stand-ins. */
public class KitCallsTest extends SdkTestBase {

    /**
     * The start may follow background work, so it is polled; the one-slot array lets the lambda
     * keep the intent it found. The VIEW intent's data URI is returned as a string.
     */
    private static String opened(GameActivity game) {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(game).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, intent[0].getAction());
        return intent[0].getDataString();
    }

    @Test
    public void fanPageOpensInBrowserOrFacebookApp() {
        GameActivity game = startGame("ABC_G");
        game.kit.sdk_fanpage();
        // Without the Facebook app installed, the fan page opens as an https link.
        assertEquals("https://www.facebook.com/ABCgame.fans", opened(game));

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(game.getPackageManager()).installPackage(facebook);
        game.kit.sdk_fanpage();
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/ABCgame.fans", opened(game));
    }

    @Test
    public void unknownGameGetsToastForFansAndDialogThatEndsGameForVersion() {
        // ZZZ is a game the back end does not know.
        GameActivity game = startGame("ZZZ_G");
        game.kit.sdk_fanpage();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("查無此遊戲", ShadowToast.getTextOfLatestToast());

        game.kit.sdk_versioncheck();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("查無此遊戲，還請至粉絲團私訊中心進行諮詢，謝謝。", shadowOf(dialog).getMessage().toString());
        // The neutral button finishes the game without opening the store, and no version event is
        // sent.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(game.isFinishing());
        assertNull(game.last("version"));
    }

    @Test
    public void versionCheckSaysOkOrSendsToStore() {
        GameActivity game = startGame("ABC_G");
        game.kit.sdk_versioncheck();
        waitFor(() -> game.last("version") != null);
        assertEquals("Version Check OK", game.last("version"));

        // 2 equals the installed version code, so the check still passes.
        backend.setLatestVersion("ABC", 2); // the installed version code
        try {
            game.events.clear();
            game.kit.sdk_versioncheck();
            waitFor(() -> game.last("version") != null);
            assertEquals("Version Check OK", game.last("version"));

            // A newer version code brings the update dialog; its neutral button opens the store
            // page for this package and finishes the game.
            backend.setLatestVersion("ABC", 3);
            game.kit.sdk_versioncheck();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("目前版本需要更新，將至Google Play下載更新版", shadowOf(dialog).getMessage().toString());
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            assertEquals("market://details?id=" + game.getPackageName(), opened(game));
            assertTrue(game.isFinishing());
        } finally {
            // Reset to 1 so later tests start from the default latest version.
            backend.setLatestVersion("ABC", 1);
        }
    }

    @Test
    public void versionCheckThatFailsToConnectStillReachesListener() {
        GameActivity game = startGame("ABC_G");
        // With the back end down, the listener gets an Error: message and no dialog is shown.
        backend.setDown(true);
        try {
            game.kit.sdk_versioncheck();
            waitFor(() -> game.last("version") != null);
        } finally {
            backend.setDown(false);
        }
        assertTrue(game.last("version"), game.last("version").startsWith("Error:"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void serverListReachesListener() throws Exception {
        GameActivity game = startGame("ABC_G");
        game.kit.getServerList();
        waitFor(() -> game.last("servers") != null);
        // The listener receives JSON whose desc array lists two servers.
        JSONArray servers = new JSONObject(game.last("servers")).getJSONArray("desc");
        assertEquals(2, servers.length());
        assertEquals("青龍服", servers.getJSONObject(0).getString("ServerName"));
        assertEquals("2", servers.getJSONObject(1).getString("ServerID"));
    }

    @Test
    public void gameLogIsRecordedWithAccountServerAndSign() {
        GameActivity game = startGame("ABC_G");
        loginAsGuest(game);
        game.kit.setServerID("2");
        // The count taken before the call is the index the new log entry will have.
        int before = backend.gameLogs().size();
        game.kit.doGameLog();
        waitFor(() -> backend.gameLogs().size() > before);

        Map<String, String> log = backend.gameLogs().get(before);
        String guid = prefs(game).getString("Guid_0", null);
        assertEquals(guid, log.get("Guid"));
        assertEquals("ABC", log.get("GameID"));
        assertEquals("2", log.get("ServerID"));
        // Here the sign is the MD5 of guid, game ID, server ID, timecall and sign key in that
        // order, which differs from the reward page's order.
        assertEquals(dordetorPayment.md5(guid + "ABC2" + log.get("timecall") + "SIGN_KEY_PLACEHOLDER"), log.get("sign"));
    }

    @Test
    public void characterAndServerReachThePayPage() {
        GameActivity game = startGame("ABC_G");
        game.kit.setChaname("Hero");
        game.kit.setServerID("2");
        game.kit.sdk_buy();
        dordetorPayment pay = next(game, dordetorPayment.class);
        String url = shadowOf((WebView) view(pay, "webView")).getLastLoadedUrl();
        // Server and character sit next to each other in the pay URL's query.
        assertTrue(url, url.contains("&ServerID=2&chaname=Hero&"));
    }

    @Test
    public void facebookShareAndLevelEvent() throws Exception {
        GameActivity game = startGame("ABC_G");
        game.kit.shareLinktoFB("https://example.com/abc");
        // ShareDialog.lastShown holds the content of the latest share.
        assertEquals("https://example.com/abc", ((ShareLinkContent) ShareDialog.lastShown).getContentUrl().toString());

        File file = File.createTempFile("shot", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 7 by 5 PNG lets the shared photo's size prove it was decoded from this file.
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        game.kit.shareImagetoFB(file.getPath());
        Bitmap shared = ((SharePhotoContent) ShareDialog.lastShown).getPhotos().get(0).getBitmap();
        assertEquals(7, shared.getWidth());
        assertEquals(5, shared.getHeight());

        game.kit.trackFBLevel("12");
        int last = AppEventsLogger.events.size() - 1;
        // Level events use the level-achieved name, with the level passed as a string fb_level
        // parameter.
        assertEquals("fb_mobile_level_achieved", AppEventsLogger.events.get(last).first);
        assertEquals("12", AppEventsLogger.events.get(last).second.getString("fb_level"));
    }

    @Test
    public void appsFlyerEventIsLogged() {
        GameActivity game = startGame("ABC_G");
        game.kit.setAFevent(game, "tutorial_done", "stage1");
        var events = AppsFlyerLib.getInstance().events;
        assertEquals("tutorial_done", events.get(events.size() - 1).first);
        // The AppsFlyer event's value map has the event name as its key and the given value.
        assertEquals(Map.of("tutorial_done", "stage1"), events.get(events.size() - 1).second);
    }
}
