/*
 * Robolectric tests for the floating icon, its popup and the pages the popup opens, driven by
 * synthetic touches sent straight to the icon's root view. The static helpers are shared by all
 * the tests. iconOf creates the icon through the kit and returns kit.lorneRex. touch and drag turn
 * screen coordinates into events, and placed reads the window position back after idling the main
 * looper. Each test starts a game tagged ABC_G, and the icon tests log in as a guest before
 * creating the icon. open ties one popup button to the page it must start and hands that page's
 * result back to the game.
 */
package com.dordetor.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import app.lornerex.LorneRexView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** The floating icon and the pages its popup opens; the news page; the reward page. */
public class FloatIconTest extends SdkTestBase {

    /**
     * Lists the views now attached to the activity's window manager, so a test can tell whether
     * the icon's window was added or removed.
     */
    static List<View> windows(Activity a) {
        return ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
    }

    /** Where the window really is: the attributes its window root took when it was added or moved. */
    static WindowManager.LayoutParams placed(LorneRexView v) {
        // Runs queued main-looper work first, so a position change the icon posted has reached its
        // window root before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the root's private attributes by reflection instead of the icon's own wmParams.
        return ReflectionHelpers.getField(v.floatView.getViewRootImpl(), "mWindowAttributes");
    }

    /** A finger at raw (x, y); getX/getY inside the icon's window, kept on screen as a device keeps it. */
    static void touch(LorneRexView v, int action, int x, int y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        // Local coordinates are the raw point minus the window's corner, with the corner clamped
        // to keep the window on screen. Snapped right at x 320 on a 320-wide screen, the left edge
        // counts as 320 minus the window's width.
        e.setLocation(x - Math.min(v.wmParams.x, v.screenWidth - v.wmParams.width),
                y - Math.min(v.wmParams.y, v.screenHeight - v.wmParams.height));
        // The event goes to the icon's root view directly, not through the window manager.
        v.floatView.dispatchTouchEvent(e);
    }

    /**
     * A single move at the midpoint sits between down and up, so the icon sees a drag whose
     * landing spot is set by the up point. For example, 300,300 to 60,200 passes through 180,250.
     */
    static void drag(LorneRexView v, int fromX, int fromY, int toX, int toY) {
        touch(v, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(v, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2);
        touch(v, MotionEvent.ACTION_UP, toX, toY);
    }

    /**
     * Creating the icon posts work to the main looper; idling lets its window be added before
     * kit.lorneRex is returned.
     */
    static LorneRexView iconOf(GameActivity game) {
        game.kit.createLorneRexView();
        shadowOf(Looper.getMainLooper()).idle();
        return game.kit.lorneRex;
    }

    static void tap(LorneRexView v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // a popup closed before has faded out
        // Down and up land on the same point, 10,12 inside the icon's current corner, with no move
        // between them; the popup test shows this is taken as a tap.
        touch(v, MotionEvent.ACTION_DOWN, v.wmParams.x + 10, v.wmParams.y + 12);
        touch(v, MotionEvent.ACTION_UP, v.wmParams.x + 10, v.wmParams.y + 12);
    }

    @Test
    public void iconIsCreatedHiddenShownClosedAndCreatedAgain() {
        GameActivity game = startGame("ABC_G");
        loginAsGuest(game);
        LorneRexView v = iconOf(game);
        assertTrue(windows(game).contains(v.floatView));
        // A new icon is placed at the top-left corner.
        assertEquals(0, placed(v).x);
        assertEquals(0, placed(v).y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNotNull(v.floatImage.getAnimation());          // slid half off the top edge

        // Hiding and showing only change the view's visibility; the window stays attached.
        game.kit.hideLorneRexView();
        assertEquals(View.GONE, v.floatView.getVisibility());
        game.kit.showLorneRexView();
        assertEquals(View.VISIBLE, v.floatView.getVisibility());

        View old = v.floatView;
        game.kit.closeLorneRexView();
        // Closing removes the window and clears kit.lorneRex, so the next iconOf builds a new
        // view.
        assertFalse(windows(game).contains(old));
        assertNull(game.kit.lorneRex);

        LorneRexView again = iconOf(game);
        assertTrue(windows(game).contains(again.floatView));
        ImageView image = again.floatImage;
        // This icon is closed before its six seconds have passed.
        game.kit.closeLorneRexView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(image.getAnimation());                     // its pending slide was stopped
    }

    @Test
    public void dragSnapsToTheNearerEdge() {
        GameActivity game = startGame("ABC_G");
        loginAsGuest(game);
        LorneRexView v = iconOf(game);                        // screen 320 x 470, finger 10,12 inside the icon
        // The finger goes down 10,12 inside the icon at 0,0, and the window keeps that offset
        // under the finger.
        touch(v, MotionEvent.ACTION_DOWN, 10, 12);
        touch(v, MotionEvent.ACTION_MOVE, 100, 150);          // the window follows the finger
        // 100 minus 10 gives x 90, and 150 minus 12 gives y 138.
        assertEquals(90, placed(v).x);
        assertEquals(138, placed(v).y);
        touch(v, MotionEvent.ACTION_UP, 200, 300);            // middle band, right half: right edge
        assertEquals(320, placed(v).x);
        // y is 300 minus 12, and x becomes the screen width 320; touch clamps that corner back on
        // screen.
        assertEquals(288, placed(v).y);

        // The icon at 320,288 is grabbed 12 below its top, so y ends at 200 minus 12. Since 60 is
        // under half of 320, x goes to 0.
        drag(v, 300, 300, 60, 200);                           // middle band, left half: left edge
        assertEquals(0, placed(v).x);
        assertEquals(188, placed(v).y);
        // 50 lies in the top quarter of the 470 height, so y becomes 0 while x keeps 100 minus 10.
        drag(v, 10, 200, 100, 50);                            // top quarter: top edge, x under the finger
        assertEquals(90, placed(v).x);
        assertEquals(0, placed(v).y);
        // 420 lies in the bottom quarter, so y becomes the height 470 and x is 150 minus 10.
        drag(v, 100, 12, 150, 420);                           // bottom quarter: bottom edge
        assertEquals(140, placed(v).x);
        assertEquals(470, placed(v).y);
    }

    @Test
    public void tapOpensPopupAndItsCloseButtonBringsTheIconBack() {
        GameActivity game = startGame("ABC_G");
        loginAsGuest(game);
        LorneRexView v = iconOf(game);
        // The icon is moved to 90,0 first, so its return to that spot can be checked after the
        // popup closes.
        drag(v, 10, 12, 100, 50);
        tap(v);
        // While the popup shows, the icon's window is taken off the window manager.
        assertFalse(windows(game).contains(v.floatView));
        assertTrue(v.popupWindow.isShowing());
        // With the default flags, the popup shows all four buttons.
        assertEquals(4, visibleButtons(v).size());

        v.button_close.performClick();
        assertFalse(v.popupWindow.isShowing());
        assertTrue(windows(game).contains(v.floatView));
        assertEquals(90, placed(v).x);
        assertEquals(0, placed(v).y);
        waitFor(() -> v.timer == null);                       // the popup check stops once it is closed
    }

    /**
     * The button indices used by open count only visible children, in layout order, so hiding one
     * button shifts the later ones down by one.
     */
    static List<View> visibleButtons(LorneRexView v) {
        List<View> shown = new ArrayList<>();
        for (int i = 0; i < v.table_setting.getChildCount(); i++) {
            if (v.table_setting.getChildAt(i).getVisibility() == View.VISIBLE) shown.add(v.table_setting.getChildAt(i));
        }
        return shown;
    }

    /** Taps the icon, presses the popup's button, checks the page started and returns from it. */
    static Intent open(GameActivity game, LorneRexView v, int button, Class<? extends Activity> page) {
        tap(v);
        visibleButtons(v).get(button).performClick();
        // While a page is open, the icon keeps its window but is invisible.
        assertEquals(View.INVISIBLE, v.floatView.getVisibility());
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(page.getName(), started.intent.getComponent().getClassName());
        // Every popup page is started for a result with request code 1.
        assertEquals(1, started.requestCode);
        // Once RESULT_OK reaches the game, the icon is visible again.
        shadowOf(game).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, v.floatView.getVisibility());
        return started.intent;
    }

    @Test
    public void popupButtonsFollowTheFlagsAndOpenTheirPages() {
        GameActivity game = startGame("ABC_G");
        loginAsGuest(game);
        // Server and character are set before the icon opens, so the service page receives them.
        game.kit.setServerID("2");
        game.kit.setChaname("Hero");
        LorneRexView v = iconOf(game);
        open(game, v, 0, AccountManager.class);
        // The records page gets the game ID ABC, the part of the tag before the underscore.
        assertEquals("ABC", open(game, v, 1, OrderRecords.class).getStringExtra("GAME_ID"));
        Intent service = open(game, v, 2, sdk_service.class);
        assertEquals("ABC/2/Hero", service.getStringExtra("GAME_ID") + "/"
                + service.getStringExtra("server_id") + "/" + service.getStringExtra("chaname"));
        Intent fans = open(game, v, 3, NewsPage.class);

        // Building the news page from the fourth button's intent shows where it loads: the game's
        // fan page.
        NewsPage news = Robolectric.buildActivity(NewsPage.class, fans).setup().get();
        waitFor(() -> shadowOf(news.webView).getLastLoadedUrl() != null);
        assertEquals("https://www.facebook.com/ABCgame.fans", shadowOf(news.webView).getLastLoadedUrl());

        game.kit.closeLorneRexView();
        // Float_Order is read when the icon is created, so the icon is closed and built again
        // after it is written.
        prefs(game).edit().putString("Float_Order", "0").apply();
        LorneRexView fewer = iconOf(game);
        assertEquals(3, visibleButtons(fewer).size());
        // With one of the two buttons ahead of it hidden, the service page moves from index 2 to
        // 1.
        open(game, fewer, 1, sdk_service.class);
    }

    @Test
    public void newsPageShowsTheGamesNewsAndCloses() {
        GameActivity game = startGame("ABC_G");
        // The news page opens without a login.
        game.kit.sdk_newspage();
        NewsPage news = next(game, NewsPage.class);
        // The news URL ends with the game ID.
        assertEquals("https://mmm.sdkhost.example/news/ABC", shadowOf(news.webView).getLastLoadedUrl());
        click(news, "closeBtn");
        assertEquals(Activity.RESULT_OK, shadowOf(news).getResultCode());
        assertTrue(news.isFinishing());

        // A game ID the back end does not know, together with the fansflag extra, makes the page
        // show the unknown-game toast and load nothing.
        Intent unknown = new Intent(game, NewsPage.class).putExtra("GAME_ID", "XYZ").putExtra("fansflag", "fansflag");
        NewsPage refused = Robolectric.buildActivity(NewsPage.class, unknown).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("查無此遊戲", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(refused.webView).getLastLoadedUrl());
    }

    @Test
    public void rewardPageIsSignedForTheAccountAndCloses() {
        GameActivity game = startGame("ABC_G");
        loginAsGuest(game);
        // The server ID set here becomes the ServerID query value.
        game.kit.setServerID("2");
        game.kit.sdk_reward();
        RewardPage reward = next(game, RewardPage.class);
        Uri url = Uri.parse(shadowOf(reward.webView).getLastLoadedUrl());
        // Uid is the value saved in slot 0 of the prefs at login.
        String uid = prefs(game).getString("Uid_0", null);
        // With the query stripped, what is left is the reward page's base address.
        assertEquals("https://pay.example/mobile_main/reward/", url.buildUpon().clearQuery().toString());
        assertEquals(uid + "/ABC/2", url.getQueryParameter("Uid") + "/" + url.getQueryParameter("GameID") + "/" + url.getQueryParameter("ServerID"));
        // The sign is the MD5 of the uid, the sign key, the game ID, the URL's own timecall and
        // the server ID, joined in that order.
        assertEquals(IngamePayment.md5(uid + "YOUR_SIGN_KEY" + "ABC" + url.getQueryParameter("timecall") + "2"), url.getQueryParameter("sign"));
        click(reward, "closeBtn");
        assertEquals(Activity.RESULT_OK, shadowOf(reward).getResultCode());
        assertTrue(reward.isFinishing());
    }
}
