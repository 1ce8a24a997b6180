/*
 * Runs a full-screen customer-service screen that lists the player's past service requests and
 * opens fragments for a request's details or a new request. Layout and view ids are looked up by
 * name at run time, and onCreate must build the views, lists and adapter before anything else
 * runs, because onResume immediately calls requestServiceList. That method signs the stored login
 * credentials and posts them asynchronously, and its callback loadHistoryData refills the parallel
 * lists behind the adapter. Row taps, the two buttons and the back key swap fragments in one
 * container, and returning to the list triggers a fresh fetch.
 */
package com.dordetor.softstarsdk;

import app.lornerex.FeedbackDialog;
import app.lornerex.FeedbackFragment;
import sdk.support.ui.HistoryAdapter;
import sdk.support.ui.HistoryDetailFragment;
import sdk.support.ui.HistoryItem;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.ion.Ion;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the dialog callback so the error dialog built in loadHistoryData can call back into
 * dismissDialog.
 */
public class sdk_service extends FragmentActivity implements FeedbackDialog.DialogCallback {
    public sdk_service() {

    }

    /**
     * Request code matched in onRequestPermissionsResult to report a denied photo-access
     * permission.
     */
    private static final int STORAGE_PERMISSION_REQUEST = 1;
    public String serviceUrl;

    /**
     * Resource id of "layHistory", resolved in onCreate; every fragment transaction in this class
     * places its fragments in this container.
     */
    public int containerId;

    /**
     * The adapter wraps the historyItems list itself, so rebuilding that list and calling
     * notifyDataSetChanged is how new rows appear.
     */
    public HistoryAdapter adapter;
    public List<HistoryItem> historyItems;
    public List<String> sortNames;
    public List<String> createDates;
    public List<String> subjects;
    public List<String> statuses;
    /**
     * Filled in the same order as historyItems, so index i here matches adapter row i; onItemClick
     * depends on that.
     */
    public List<String> nids;
    public String gameVersion;

    public RecyclerView questionList;
    public TextView noHistoryText;
    /**
     * Created once in showQuestions and reused, while detailFragment is replaced on every row tap;
     * onBackPressed and showQuestions branch on whether each is null.
     */
    public Fragment questionFragment;
    public Fragment detailFragment;
    public String gameId;
    public String serverId;
    public Map<String, List<String>> historyMap;
    public Button closeButton;
    public Button historyButton;

    public View inflatedView;

    public FeedbackDialog loadingDialog;
    /**
     * Read once when the activity object is built, and decides which endpoint requestServiceList
     * posts to.
     */
    public boolean isTestServer = AnalyticsApplication.isDebug();

    private void onCloseClick(View v) {
        onBackPressed();
    }

    /**
     * Looks up the nid and status at the tapped position, which is only valid while the parallel
     * lists still match the adapter rows.
     */
    private void onItemClick(View v, int position) {
        Bundle bundle = new Bundle();
        bundle.putString("GAME_ID", gameId);
        bundle.putString("nid", nids.get(position));
        bundle.putString("ServerID", serverId);
        bundle.putString("status", statuses.get(position));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        detailFragment = new HistoryDetailFragment();
        detailFragment.setArguments(bundle);

        transaction.replace(containerId, detailFragment, "HistoryDetailFragment");
        // The back-stack entry lets onBackPressed pop the detail view and return to the list.
        transaction.addToBackStack("HistoryDataFragment");
        transaction.commit();
    }

    /**
     * The Ion exception is ignored: a null or malformed result makes the JSONObject constructor
     * throw, which lands in the catch and shows an error dialog. An auth of "1" rebuilds the list
     * from the "desc" array, "0" treats "desc" as a message string shown instead of the list, and
     * any other value leaves the views unchanged.
     */
    private void loadHistoryData(Exception e, String result) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(result);
            String Auth = jsonObject.getString("auth");
            if (Integer.parseInt(Auth) == 1) {
                // Clears before rebuilding so a repeated fetch does not add the same rows to the
                // adapter twice.
                subjects.clear();
                historyItems.clear();
                historyMap.clear();
                nids.clear();
                statuses.clear();

                JSONArray jsonArray = jsonObject.getJSONArray("desc");
                // Each element must have Subject, SortName, CreateDate, Status and nid; a missing
                // key throws partway through, leaving the lists partly rebuilt, and shows the
                // error dialog.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject getIndex = jsonArray.getJSONObject(i);
                    String Subject = getIndex.getString("Subject");
                    String SortName = getIndex.getString("SortName");
                    String CreateDate = getIndex.getString("CreateDate");
                    String Status = getIndex.getString("Status");

                    subjects.add(Subject);
                    nids.add(getIndex.getString("nid"));
                    statuses.add(getIndex.getString("Status"));
                    sortNames.add(SortName);
                    createDates.add(CreateDate);
                    historyItems.add(new HistoryItem(CreateDate, SortName, Subject, Status));
                }
                // Notified once after the loop rather than per row, so the list redraws a single
                // time.
                adapter.notifyDataSetChanged();
                questionList.setVisibility(View.VISIBLE);
                noHistoryText.setVisibility(View.GONE);

            } else if (Integer.parseInt(Auth) == 0) {
                questionList.setVisibility(View.GONE);
                noHistoryText.setVisibility(View.VISIBLE);
                String desc = jsonObject.getString("desc");
                noHistoryText.setText(desc);
            }

        } catch (Exception e2) {
            // Stored in loadingDialog with its callback set, so dismissDialog can close this
            // dialog later.
            loadingDialog = new FeedbackDialog(this, "查詢紀錄", "錯誤:取得資訊錯誤");
            loadingDialog.callback = this;
            loadingDialog.show();
        }
    }

    @Override
    public void dismissDialog() {
        // Closes whichever dialog was last stored in loadingDialog.
        loadingDialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each credential is chosen by LoginType: 4 reads the plain key, 7 reads the "_7" key, and any
     * other value, including the default 0, reads the "_0" key. For example, LoginType 7 reads
     * Uid_7, AccID_7 and Token_7; a missing value becomes an empty string.
     */
    private void requestServiceList() {
        String u;
        String token;
        String access_id;
        SharedPreferences preference;

        preference = this.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int loginType = preference.getInt("LoginType", 0);
        if (loginType == 4) {
            u = preference.getString("Uid", "");
        }else {
            u = preference.getString(loginType == 7 ? "Uid_7" : "Uid_0", "");
        }
        //取 AccessID
        preference = this.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int loginType2 = preference.getInt("LoginType", 0);
        if (loginType2 == 4) {
            access_id = preference.getString("AccID", "");
        }
        else {
            access_id = preference.getString(loginType2 == 7 ? "AccID_7" : "AccID_0", "");
        }
        //取 token
        preference = this.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int loginType3 = preference.getInt("LoginType", 0);
        if (loginType3 == 4) {
            token = preference.getString("Token", "");
        }
        else {
            token = preference.getString(loginType3 == 7 ? "Token_7" : "Token_0", "");
        }

        // Seconds since the epoch; the same value is signed and sent as "timecall", so the two
        // always match.
        long currentTime = System.currentTimeMillis() / 1000;
        // Encoded before concatenation, so the signature covers the encoded form, which is also
        // the value posted as AccID.
        access_id = URLEncoder.encode(access_id);
        String key = "SIGNING_KEY_PLACEHOLDER";
        // The signature input is access_id, u, key, time and token in that order; changing the
        // order changes the digest.
        String s = access_id + u + key + currentTime + token;
        String md5 = "";
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("md5");
            m.update(s.getBytes());
            byte[] bytes = m.digest();
            StringBuilder md5Builder = new StringBuilder();
            for (byte b : bytes) {
                // %02X prints each byte as two uppercase hex digits, treating it as unsigned: byte
                // -1 gives "FF" and byte 10 gives "0A". The 16 bytes make 32 characters,
                // lowercased below.
                md5Builder.append(String.format("%02X", b));
            }

            // 获取最终的 MD5 字符串
            md5 = md5Builder.toString();
            md5 = md5.toLowerCase();
        }catch (Exception e) {
            // If the digest cannot be computed, the request still goes out with an empty sign.
            md5 = "";
        }
        serviceUrl = isTestServer ? "https://test.gameservice.example/auth_sdk/service_list/" : "https://gameservice.example/auth_sdk/service_list/";

        sdk_service activity = this;
        // The POST runs asynchronously and the callback hands either the error or the response
        // body to loadHistoryData.
        Ion.with(this)
                .load("POST", serviceUrl)
                .setLogging("getHistoryData", Log.ERROR)
                .setBodyParameter("AccID", access_id)
                .setBodyParameter("Uid", u)
                .setBodyParameter("Token", token)
                .setBodyParameter("timecall", String.valueOf(currentTime))
                .setBodyParameter("GameID",gameId)
                .setBodyParameter("sign", md5)
                .asString().setCallback((e, result) -> activity.loadHistoryData(e, result));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        this.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide navigation bar
                        View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        String layoutNameString = "customservice";
        // Resolved by name in the app's package, so the layout and every id below must exist under
        // exactly these names.
        int layoutID = getResources().getIdentifier(layoutNameString, "layout", getPackageName());
        setContentView(layoutID);

        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        this.setFinishOnTouchOutside(false);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        int btnNewPostId = getResources().getIdentifier("btnNewPost", "id", getPackageName());
        int btnHistoryId = getResources().getIdentifier("btnHistory", "id", getPackageName());
        int servicelayoutId = getResources().getIdentifier("servicelayout", "id", getPackageName());
        int closeBtnId = getResources().getIdentifier("closeBtn", "id", getPackageName());
        sdk_service activity = this;
        closeButton = findViewById(closeBtnId);
        closeButton.setOnClickListener(v -> activity.onCloseClick(v));

        int layHistoryId = getResources().getIdentifier("historydatalayout", "layout", getPackageName());

        containerId = getResources().getIdentifier("layHistory", "id", getPackageName());

        FrameLayout rootLayout = this.findViewById(servicelayoutId);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns rootLayout itself, so inflatedView is the
        // servicelayout frame with the history layout appended, and lookups on it search the new
        // children.
        inflatedView = inflater.inflate(layHistoryId, rootLayout, true);

        int questionListId = getResources().getIdentifier("questionlist", "id", getPackageName());
        int noHistoryId = getResources().getIdentifier("noHistory", "id", getPackageName());

        questionList = inflatedView.findViewById(questionListId);
        noHistoryText = inflatedView.findViewById(noHistoryId);

        Button btnNewPost = findViewById(btnNewPostId);
        historyButton = findViewById(btnHistoryId);

        Bundle extras = getIntent().getExtras();
        // GAME_ID and server_id from the launching intent are passed on to the fragments; GAME_ID
        // is also sent with the list request.
        gameId = extras.getString("GAME_ID");
        serverId = extras.getString("server_id");

        SharedPreferences preference = this.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        historyItems = new ArrayList<>();
        subjects = new ArrayList<>();
        nids = new ArrayList<>();
        statuses = new ArrayList<>();
        sortNames = new ArrayList<>();
        createDates = new ArrayList<>();
        historyMap = new LinkedHashMap<>();

        // On a newly created activity the field is still null, so a new adapter is built around
        // historyItems.
        if (adapter != null) {
            adapter.refresh();
        } else {
            adapter = new HistoryAdapter(this, historyItems);
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        questionList.setLayoutManager(layoutManager);

        questionList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        adapter.itemClickListener = (view, position) -> activity.onItemClick(view, position);
        btnNewPost.setOnClickListener(v -> activity.showQuestions(v));
        historyButton.setOnClickListener(v -> activity.showHistory(v));
        String gameVer = preference.getString("Version", "");
        String[] parts = gameVer.split("_");
        // Takes the text before the first underscore, then its second colon-separated field:
        // "v:1.2.3_abc" gives "v:1.2.3", then "1.2.3".
        gameVersion = parts[0].split(":")[1];
    }

    /**
     * The first call adds the fragment and pushes a back-stack entry; later calls see isAdded and
     * only show it. If a detail view exists, it is hidden in the same transaction.
     */
    private void showQuestions(View v) {
        FragmentManager fm = getSupportFragmentManager();
        Bundle b = new Bundle();
        b.putString("GAME_ID", gameId);
        b.putString("server_id", serverId);
        FragmentTransaction transaction = fm.beginTransaction();
        if (questionFragment == null) {
            questionFragment = new FeedbackFragment();
        }
        questionFragment.setArguments(b);

        if (detailFragment != null) {
            transaction.hide(detailFragment);
            if (!questionFragment.isAdded()) {
                transaction.add(containerId, questionFragment, "QuestionLayoutFragment");
                transaction.addToBackStack("QuestionLayoutFragment");
            }
            transaction.show(questionFragment);
        } else {
            if (!questionFragment.isAdded()) {
                transaction.add(containerId, questionFragment, "QuestionLayoutFragment");
                transaction.addToBackStack("QuestionLayoutFragment");
            } else {
                transaction.show(questionFragment);
            }
        }
        transaction.commit();

    }

    /**
     * Hides both fragments in one transaction, then calls adapter.refresh and fetches the list
     * again.
     */
    private void showHistory(View v) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (questionFragment != null) {
            transaction.hide(questionFragment);
        }
        if (detailFragment != null) {
            transaction.hide(detailFragment);
        }
        transaction.commit();

        adapter.refresh();
        requestServiceList();
    }

    /**
     * With back-stack entries, the entry is popped and the list reloaded only when the detail view
     * is showing. With both fragments present, the question fragment must be hidden and the detail
     * fragment visible and added; with no question fragment, the detail fragment only has to be
     * added. Every other case, such as the question form being visible, finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if(getSupportFragmentManager().getBackStackEntryCount() != 0 ) {
            if (questionFragment != null && detailFragment != null) {
                if (!questionFragment.isHidden()) {
                    detailFragment.isHidden();
                } else {
                    if (!detailFragment.isHidden() && detailFragment.isAdded()) {
                        getSupportFragmentManager().popBackStack();
                        adapter.refresh();
                        requestServiceList();
                        return;
                    }
                }
            } else if (questionFragment == null && detailFragment.isAdded()) {
                getSupportFragmentManager().popBackStack();
                adapter.refresh();
                requestServiceList();
                return;
            }
        }
        finish();
    }

    /**
     * For the photo-access request code, a denied or empty result shows a toast; other request
     * codes go to the superclass.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NotNull String[] permission, @NotNull int[] grantResults) {//用戶允許或者禁止權限時調用
        super.onRequestPermissionsResult(requestCode, permission, grantResults);

        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST:
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this, "相簿存取權限錯誤\n無法新增您的相片到問題中", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permission, grantResults);
        }
    }

    /**
     * Also runs after the first onCreate, so the list loads without a tap and reloads whenever the
     * screen returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        requestServiceList();
    }
}
