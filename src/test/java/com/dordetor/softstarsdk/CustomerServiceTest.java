/*
 * Robolectric tests of the customer service page, driven the way a user drives it. Helpers open
 * the page for a guest, open the new-question form, pick gallery images through a fake content
 * provider while the page is stopped, fill and send the form, and read the test back end over HTTP
 * to check what it stored. The tests cover the empty history, sending with images after a failed
 * send, reloading the list without duplicates, opening a detail and backing out, refused storage
 * permission, and the subject, count and size limits plus the clear button.
 */
package com.dordetor.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.lornerex.FeedbackDialog;
import app.lornerex.FeedbackFragment;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import sdk.support.ui.HistoryDetailFragment;

/** Customer service page: history, new question with images, question detail. */
public class CustomerServiceTest extends SdkTestBase {

    /** A gallery app's provider: each picked image's Uri answers its file path in the DATA column. */
    public static class Gallery extends ContentProvider {
        /**
         * The remaining provider methods are stubs; only query matters to the page.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // One-row cursor with only the DATA column, which the page reads as the image's file
            // path.
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            // The file path travels in the Uri's path query parameter, so each picked Uri answers
            // its own file.
            c.addRow(new Object[] {uri.getQueryParameter("path")});
            return c;
        }
    }

    static ActivityController<sdk_service> openService(GameActivity game) {
        // Registers the fake gallery under the authority "gallery", which the Uris built in pick
        // use.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        // Grants storage read up front, so the permission prompt stays out of the tests that don't
        // test it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        loginAsGuest(game);
        // A server id is set before opening the service page.
        game.kit.setServerID("1");
        game.kit.sdk_service();
        // Builds the page from the intent the SDK just started and runs it through create, start
        // and resume.
        return Robolectric.buildActivity(sdk_service.class, shadowOf(game).getNextStartedActivity()).setup();
    }

    static FeedbackFragment newPost(sdk_service page) {
        click(page, "btnNewPost");
        // Lets the fragment transaction started by the button finish before questionFragment is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return (FeedbackFragment) page.questionFragment;
    }

    /** Picks images of the given sizes in the gallery; the picker covers the page meanwhile, as on a device. */
    static void pick(ActivityController<sdk_service> c, FeedbackFragment form, long... sizes) throws Exception {
        form.annexButton.performClick();
        // The annex button must have started a chooser for result; its intent is needed to deliver
        // the answer.
        Intent chooser = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        // Pausing and stopping mirrors the picker covering the page, so the result arrives to a
        // stopped activity.
        c.pause().stop();
        ClipData clip = null;
        for (int i = 0; i < sizes.length; i++) {
            File f = new File(c.get().getFilesDir(), "img" + i + ".jpg");
            try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
                // setLength makes a file of exactly the given size; only the size is checked,
                // never the content.
                r.setLength(sizes[i]);
            }
            // Each file gets its own gallery Uri with the encoded path as the query value.
            ClipData.Item item = new ClipData.Item(Uri.parse("content://gallery/" + i + "?path=" + Uri.encode(f.getPath())));
            if (clip == null) clip = new ClipData("images", new String[] {"image/jpeg"}, item);
            else clip.addItem(item);
        }
        Intent data = new Intent();
        // Several images arrive as ClipData, so both intent shapes the page must read are
        // exercised.
        if (sizes.length == 1) data.setData(clip.getItemAt(0).getUri()); // one image: the data Uri alone
        else data.setClipData(clip);
        shadowOf(c.get()).receiveResult(chooser, Activity.RESULT_OK, data);
        // Restart and resume replay the return from the picker after the result is delivered.
        c.restart().resume();
    }

    /** Fills the form and sends it; waits for the reply dialog. */
    static void ask(FeedbackFragment form, int sort, String subject, String content) {
        form.questionSpinner.setSelection(sort);
        // Gives the spinner's posted selection callback time to run before the texts are set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        form.titleInput.setText(subject);
        form.contentInput.setText(content);
        FeedbackDialog shown = form.dialog;
        form.sendButton.performClick();
        // The reply to a send replaces form.dialog, so a new object there means the back end has
        // answered.
        waitFor(() -> form.dialog != shown);
    }

    /** What the back end keeps: one of its answers, asked with the logged-in account. */
    static JSONObject backend(Activity a, String path, String more) throws Exception {
        // Reads the test back end directly over HTTP, outside the page under test.
        HttpURLConnection c = (HttpURLConnection) new URL("https://test.gameservice.example/auth_sdk/" + path + "/").openConnection();
        c.setDoOutput(true);
        // Uses the "_0" keys, which the logged-in account in these tests is stored under.
        c.getOutputStream().write(("GameID=ABC&Uid=" + prefs(a).getString("Uid_0", "") + "&Token=" + prefs(a).getString("Token_0", "") + more).getBytes());
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static String lastNid(Activity a) throws Exception {
        // Takes the first listed question as the most recent.
        return backend(a, "service_list", "").getJSONArray("desc").getJSONObject(0).getString("nid");
    }

    @Test
    public void firstVisitShowsNoHistoryText() {
        sdk_service page = openService(startGame("ABC_G")).get();
        waitFor(() -> page.noHistoryText.getVisibility() == View.VISIBLE);
        assertEquals("目前沒有客服紀錄", text(page.noHistoryText));
        assertEquals(View.GONE, page.questionList.getVisibility());
    }

    @Test
    public void questionWithTwoImagesIsSentAndFormEmptied() throws Exception {
        ActivityController<sdk_service> c = openService(startGame("ABC_G"));
        FeedbackFragment form = newPost(c.get());
        // The question sort spinner offers seven entries.
        assertEquals(7, form.questionSpinner.getAdapter().getCount());
        pick(c, form, 1000, 2000);
        // Each picked file name is followed by a newline.
        assertEquals("img0.jpg\nimg1.jpg\n", text(form.filenameView));
        // With the back end down, the first send fails and the form must keep its subject, content
        // and images.
        backend.setDown(true);
        try {
            ask(form, 5, "卡關", "第三關打不過");
        } finally {
            backend.setDown(false);
        }
        assertEquals("問題送出失敗，請確認您的網路狀態再重新嘗試", dialogText("dialogMessage"));
        assertEquals("卡關第三關打不過", text(form.titleInput) + text(form.contentInput));
        assertEquals(View.VISIBLE, form.filenameView.getVisibility());
        // The same form, images included, is resent once the back end is up.
        ask(form, 5, "卡關", "第三關打不過");
        assertEquals("您的問題已收到，客服人員將盡快為您處理，謝謝。", dialogText("dialogMessage"));
        assertEquals("", text(form.titleInput) + text(form.contentInput));
        assertEquals(View.GONE, form.filenameView.getVisibility());
        JSONObject asked = backend(c.get(), "service_detail", "&nid=" + lastNid(c.get())).getJSONObject("desc");
        // Sort index 5 is stored as the "BUG" sort name, and both image names reach the back end.
        assertEquals("卡關 BUG 第三關打不過 [\"img0.jpg\",\"img1.jpg\"]", asked.getString("Subject") + " "
                + asked.getString("SortName") + " " + asked.getString("Content") + " " + asked.getJSONArray("Images"));

        ask(form, 0, "再問", "");
        // The images of the previous send are not carried into the next question.
        assertEquals(0, backend(c.get(), "service_detail", "&nid=" + lastNid(c.get())).getJSONObject("desc").getJSONArray("Images").length());
        pick(c, form, 3000);
        ask(form, 0, "一張圖", "");
        // A single pick, delivered as the data Uri alone, still sends one image.
        assertEquals("[\"img0.jpg\"]", backend(c.get(), "service_detail", "&nid=" + lastNid(c.get())).getJSONObject("desc").getJSONArray("Images").toString());
    }

    @Test
    public void listsTheQuestionsOnceEachAlsoAfterThePageIsResumedAgain() throws Exception {
        ActivityController<sdk_service> c = openService(startGame("ABC_G"));
        sdk_service page = c.get();
        FeedbackFragment form = newPost(page);
        ask(form, 1, "儲值未到", "");
        ask(form, 3, "換帳號", "");
        click(page, "btnHistory");
        // Two questions asked, so the history must hold exactly two rows.
        waitFor(() -> page.adapter.getItemCount() == 2);
        int[] loads = {0};
        page.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { loads[0]++; }
        });
        // A full stop and restart reloads the list; the observer proves a reload happened.
        c.pause().stop().restart().start().resume();
        waitFor(() -> loads[0] > 0);
        // After the reload the count is still two, so a reload does not append duplicates.
        assertEquals(2, page.adapter.getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = page.questionList.getChildAt(0);
        // The newest question comes first; sort 3 shows as "帳號相關" and a new question is still
        // open.
        assertEquals("換帳號 帳號相關 處理中", text(row, "historySubject") + " " + text(row, "historySort") + " " + text(row, "historyStatus"));
        // The date text begins with a year prefix.
        assertTrue(text(row, "historyDate").startsWith("20"));
    }

    @Test
    public void rowOpensItsDetailBackReturnsThenCloses() throws Exception {
        sdk_service page = openService(startGame("ABC_G")).get();
        ask(newPost(page), 2, "獎勵沒拿到", "活動第二天");
        click(page, "btnHistory");
        waitFor(() -> page.adapter.getItemCount() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        page.questionList.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HistoryDetailFragment detail = (HistoryDetailFragment) page.detailFragment;
        // The detail's content view is filled once the service_detail answer arrives.
        waitFor(() -> text(detail.contentText).length() > 0);
        assertEquals("獎勵沒拿到 活動獎勵 活動第二天 處理中", text(detail.subjectText) + " " + text(detail.sortText) + " "
                + text(detail.contentText) + " " + text(detail.statusText));
        // The last reply is the back end's automatic acknowledgement of the question.
        assertTrue(text(detail.repliesText).endsWith("\n您的問題已收到，客服人員將盡快為您處理，謝謝。"));

        // The first back removes the detail and leaves the list loaded; only the second back
        // finishes the page.
        page.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(detail.isAdded());
        waitFor(() -> page.adapter.getItemCount() == 1);
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    /** Answers the page's newest permission request with a refusal, as the system does; asking again later or not. */
    static void refuse(sdk_service page, boolean askAgain) {
        // The rationale flag tells the page whether the system would show the prompt again.
        shadowOf(page.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, askAgain);
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED});
        // Delivers the refusal through Activity's internal dispatch method, the path the framework
        // itself takes.
        ReflectionHelpers.callInstanceMethod(Activity.class, page, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, asked.requestCode), ClassParameter.from(Intent.class, answer));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pressDialogButton(sdk_service page) {
        ShadowDialog.getLatestDialog().findViewById(page.getResources().getIdentifier("positiveBtn", "id", page.getPackageName())).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refusedStoragePermissionShowsTheReasonThenTheSettingsAndSendsNothing() throws Exception {
        sdk_service page = openService(startGame("ABC_G")).get();
        // Storage read is withdrawn so that sending must ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionGroupInfo storage = new PermissionGroupInfo(); // a device knows this group; Robolectric doesn't
        storage.name = "android.permission-group.STORAGE";
        storage.labelRes = android.R.string.unknownName; // the framework's label on a device
        shadowOf(page.getPackageManager()).addPermissionGroupInfo(storage);
        FeedbackFragment form = newPost(page);
        form.titleInput.setText("沒有權限");
        // Sending without the permission starts a permission request instead of a send.
        form.sendButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        refuse(page, true);
        assertEquals("您必須通過此權限,才能提交照片,並送出您的問題給客服人員。", dialogText("messageText"));
        ShadowActivity.PermissionsRequest first = shadowOf(page).getLastRequestedPermission();
        pressDialogButton(page);
        // With the rationale flag true, the dialog's button asks again, so a new request object is
        // recorded.
        assertNotSame(first, shadowOf(page).getLastRequestedPermission());

        refuse(page, false);
        assertEquals("您已拒絕過此權限申請,需要到手機設定中手動開啟權限。", dialogText("messageText"));
        pressDialogButton(page);
        // With the rationale flag false, the dialog's button opens this app's details page in the
        // system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());
        // The service list answers auth "0", showing that no question reached the back end.
        assertEquals("0", backend(page, "service_list", "").getString("auth"));
    }

    @Test
    public void emptySubjectTooManyOrLargeImagesAndClear() throws Exception {
        ActivityController<sdk_service> c = openService(startGame("ABC_G"));
        FeedbackFragment form = newPost(c.get());
        form.contentInput.setText("沒有主旨");
        form.sendButton.performClick();
        // An empty subject is refused with a toast before anything else is checked.
        assertEquals("主旨不得為空", ShadowToast.getTextOfLatestToast());
        pick(c, form, 1);
        assertEquals("img0.jpg", text(form.filenameView));
        pick(c, form, 1, 1, 1, 1, 1);
        // Five images exceed the limit of four, and the picked list is dropped.
        assertEquals("選取檔案請勿超過4個", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, form.filenameView.getVisibility());
        // Three files of 2,097,151 bytes each total 6,291,453, more than 5 × 1,048,576 =
        // 5,242,880, so the pick is refused.
        pick(c, form, (2 << 20) - 1, (2 << 20) - 1, (2 << 20) - 1);
        assertEquals("選取檔案已超過5MB", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, form.filenameView.getVisibility());
        form.titleInput.setText("圖太大");
        int toasts = ShadowToast.shownToastCount();
        form.sendButton.performClick(); // refused once, the picked images dropped
        // Exactly one more toast: the send is refused once and nothing goes out.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        ask(form, 0, "不再選圖", "");

        // The second file is 6 << 20 = 6,291,456 bytes, over the limit by itself.
        pick(c, form, 1, 6 << 20);

        form.questionSpinner.setSelection(4);
        form.titleInput.setText("主旨");
        form.clearButton.performClick();
        // Clear resets the spinner to its first entry as well as both texts.
        assertEquals(0, form.questionSpinner.getSelectedItemPosition());
        assertEquals("", text(form.titleInput) + text(form.contentInput));
        ask(form, 0, "清除後再問", "");
        JSONArray asked = backend(c.get(), "service_list", "").getJSONArray("desc");
        // Only "不再選圖" and "清除後再問" were stored; the refused sends never reached the back end.
        assertEquals(2, asked.length());
        // The question sent after clearing carries no images, so the oversized pick was not kept.
        assertEquals(0, backend(c.get(), "service_detail", "&nid=" + asked.getJSONObject(0).getString("nid"))
                .getJSONObject("desc").getJSONArray("Images").length());
    }
}
