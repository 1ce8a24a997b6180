/*
 * Exercises the two purchase paths and the records page against the shared back end. On the web
 * path a pay page is loaded for dordetorPayment's WebView; on the in-game path IngamePayment works
 * through the billing client. CheckPurchase finishes a purchase left owned. Each test logs in a
 * fresh guest, calls the kit, waits for the buy or check event, and confirms with
 * backend.orderPaid that the order named in the result was paid. With ABC_G the billing purchase
 * must also end consumed.
 */
package com.dordetor.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.lornerex.PayDialog;

import com.android.billingclient.api.BillingClient;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Web and in-game payments, finishing a left purchase, order records. */
public class PaymentTest extends SdkTestBase {

    /** Loads the pay page as the WebView would; its script's answer goes to the bridge on another thread, as a WebView's does. */
    static String payThroughPage(dordetorPayment pay) throws Exception {
        // Robolectric's WebView only records the URL, so the page is fetched here; toASCIIString
        // percent-encodes any non-ASCII query text, such as a character name, before URL opens it.
        String url = shadowOf(pay.webView).getLastLoadedUrl();
        // runAsync runs the bridge call on the common pool, off the main looper as a WebView's is;
        // get() waits and rethrows a failed assertion wrapped in an ExecutionException.
        CompletableFuture.runAsync(() -> {
            try (InputStream in = new URL(URI.create(url).toASCIIString()).openStream()) {
                // The script passes one quoted argument to showResult; the group is the text
                // between the quotes, handed to a new JsBridge of this page.
                Matcher m = Pattern.compile("showResult\\(\"([^\"]+)\"\\)").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                assertTrue(m.find());
                pay.new JsBridge().showResult(m.group(1));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }).get();
        return url;
    }

    static String orderIn(String result) {
        // The order id is the run of non-space characters after the fixed word and its space; the
        // whole result is the assertion message, so a miss shows what came back.
        Matcher m = Pattern.compile("訂單 (\\S+) ").matcher(result);
        assertTrue(result, m.find());
        return m.group(1);
    }

    /**
     * A tag such as ABC_A becomes GameID ABC and ChannelID A in the pay URL; server 1 and the name
     * Hero become ServerID and chaname.
     */
    static GameActivity loggedIn(String tag) {
        GameActivity game = startGame(tag);
        loginAsGuest(game);
        game.kit.setServerID("1");
        game.kit.setChaname("Hero");
        return game;
    }

    @Test
    public void webPayWithApkTagShowsServerTextAndCancelCloses() throws Exception {
        GameActivity game = loggedIn("ABC_A");
        game.kit.sdk_buy();
        dordetorPayment pay = next(game, dordetorPayment.class);
        String url = payThroughPage(pay);
        assertTrue(url, url.contains(".example/mobile_main/index/?Uid=" + prefs(game).getString("Uid_0", null)
                + "&GameID=ABC&ChannelID=A&ServerID=1&chaname=Hero&"));
        assertTrue(url.contains("&sign="));

        // dialogText reads the newest dialog, so the page's dialog must exist as well as the buy
        // event.
        waitFor(() -> game.last("buy") != null && pay.dialog != null);
        String result = game.last("buy");
        assertTrue(result.contains("\"auth\":\"1\""));
        assertEquals(new JSONObject(result).getString("desc"), dialogText("dialogMessage"));
        assertTrue(backend.orderPaid(orderIn(result)));

        click(pay, "btnCancel");
        assertTrue(pay.isFinishing());
    }

    @Test
    public void webPayWithGoogleTagVerifiesTheBillingPurchase() throws Exception {
        GameActivity game = loggedIn("ABC_G");
        BillingClient.setTestPurchaseApproved(true);
        game.kit.sdk_buy();
        dordetorPayment pay = next(game, dordetorPayment.class);
        payThroughPage(pay);

        waitFor(() -> game.last("buy") != null);
        assertTrue(game.last("buy"), game.last("buy").contains("\"auth\":\"1\""));
        assertTrue(backend.orderPaid(orderIn(game.last("buy"))));
        assertEquals(new JSONObject(game.last("buy")).getString("desc"), dialogText("dialogMessage"));
        waitFor(() -> BillingClient.ownedPurchases().isEmpty());
    }

    @Test
    public void inGamePayVerifiesConsumesAndShowsPayDialog() {
        GameActivity game = loggedIn("ABC_G");
        BillingClient.setTestPurchaseApproved(true);
        game.kit.sdk_buy("abc_item_150");
        IngamePayment page = next(game, IngamePayment.class);

        waitFor(() -> game.last("buy") != null);
        assertTrue(game.last("buy"), game.last("buy").contains("150"));
        assertTrue(backend.orderPaid(orderIn(game.last("buy"))));
        PayDialog dialog = (PayDialog) ShadowDialog.getLatestDialog();
        // The payButton id is resolved by name in the page's resources; pressing it is what closes
        // the page.
        dialog.findViewById(page.getResources().getIdentifier("payButton", "id", page.getPackageName())).performClick();
        assertTrue(page.isFinishing());
        waitFor(() -> BillingClient.ownedPurchases().isEmpty());
    }

    @Test
    public void inGameOrderRefusalShowsReasonAndClosesPage() {
        GameActivity game = loggedIn("ABC_G");
        game.kit.sdk_buy("no_such_item");
        IngamePayment page = next(game, IngamePayment.class);
        waitFor(() -> page.resultDialog != null);
        assertEquals("查無此商品", dialogText("dialogMessage"));
        page.resultDialog.findViewById(page.getResources().getIdentifier("dialogButton", "id", page.getPackageName())).performClick();
        assertTrue(page.isFinishing());
        assertNull(game.last("buy"));
    }

    @Test
    public void leftPurchaseIsFinishedByCheckPurchase() {
        GameActivity game = loggedIn("ABC_G");
        // Without an approved test purchase the in-game buy ends with auth 0 and closes its page.
        game.kit.sdk_buy("abc_item_30");
        IngamePayment page = next(game, IngamePayment.class);
        waitFor(() -> game.last("buy") != null);
        assertTrue(game.last("buy").contains("\"auth\":\"0\""));
        assertTrue(page.isFinishing());

        // Leaves an owned, unconsumed purchase of the same item, as if payment went through after
        // the page closed; CheckPurchase must get it paid, consume it and stop itself.
        BillingClient.addTestPurchase(game.getPackageName(), "abc_item_30");
        CheckPurchase service = runCheckPurchase(game);
        waitFor(() -> game.last("check") != null);
        assertTrue(backend.orderPaid(orderIn(game.last("check"))));
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(BillingClient.ownedPurchases().isEmpty());

        // With events cleared and nothing owned, a second run must stop without a check event.
        game.events.clear();
        CheckPurchase none = runCheckPurchase(game);
        waitFor(() -> shadowOf(none).isStoppedBySelf());
        assertNull(game.last("check"));
    }

    static CheckPurchase runCheckPurchase(GameActivity game) {
        // Robolectric records a started service instead of running it, so the intent is taken from
        // the queue and the service is built here.
        game.kit.sdk_checkPurchased();
        Intent intent = shadowOf(game.getApplication()).getNextStartedService();
        // a device lists the app's own started service as running (Ion drops answers to a service it does not see)
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = intent.getComponent();
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        // startCommand(0, 1) delivers onStartCommand with no flags and start id 1.
        return Robolectric.buildService(CheckPurchase.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void orderRecordsListPaidOrdersOrShowReason() {
        // The guest is new, so it has no paid orders and the reason dialog shows.
        GameActivity game = loggedIn("ABC_A");
        game.kit.sdk_order();
        OrderRecords empty = next(game, OrderRecords.class);
        waitFor(() -> empty.resultDialog != null);
        assertEquals("目前沒有儲值紀錄", dialogText("dialogMessage"));
        click(empty, "closeBtn");
        assertEquals(Activity.RESULT_OK, shadowOf(empty).getResultCode());

        // The A tag's in-game buy is expected to be paid at once, so it becomes row 0 with 150
        // points and server 1's name.
        game.kit.sdk_buy("abc_item_150");
        next(game, IngamePayment.class);
        waitFor(() -> game.last("buy") != null);
        game.kit.sdk_order();
        OrderRecords records = next(game, OrderRecords.class);
        waitFor(() -> records.orderListView.getAdapter() != null);
        View row = records.orderListView.getAdapter().getView(0, null, records.orderListView);
        assertEquals(orderIn(game.last("buy")), text(row, "orderId"));
        assertEquals("150", text(row, "orderPoint"));
        assertEquals("青龍服", text(row, "orderServer"));
        assertFalse(text(row, "orderDate").isEmpty());
    }
}
