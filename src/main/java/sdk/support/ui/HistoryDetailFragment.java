/*
 * Shows one customer service question and its replies. onCreateView inflates a layout found by
 * name. onViewCreated binds the six text views, shows the status passed in the arguments at once,
 * then POSTs a signed form with the stored account values, the game id and the question's nid.
 * showDetail fills subject, sort, date, content and the joined replies from a successful answer,
 * or writes the server message or an error into the content view.
 */
package sdk.support.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dordetor.softstarsdk.AnalyticsApplication;
import com.dordetor.softstarsdk.IngamePayment;
import com.koushikdutta.ion.Ion;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

// One customer service question and its replies, asked of the service host by its nid
public class HistoryDetailFragment extends Fragment {
    /**
     * Bound in onViewCreated; showDetail writes to them only after that, when the request answers.
     */
    public TextView subjectText, sortText, dateText, statusText, contentText, repliesText;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getResources().getIdentifier("historydetail", "layout", requireContext().getPackageName()), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        subjectText = view.findViewById(id("detailSubject"));
        sortText = view.findViewById(id("detailSort"));
        dateText = view.findViewById(id("detailDate"));
        statusText = view.findViewById(id("detailStatus"));
        contentText = view.findViewById(id("detailContent"));
        repliesText = view.findViewById(id("detailReplies"));

        // requireArguments throws if the fragment was created without arguments; status, GAME_ID
        // and nid are read from them.
        Bundle args = requireArguments();
        // The status comes from the list row that opened this page, so the server answer never
        // changes it.
        statusText.setText(HistoryItem.statusText(args.getString("status")));

        // login type 4 keeps its values under the unsuffixed keys, type 7 under "_7", others under "_0"
        SharedPreferences prefs = requireContext().getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int loginType = prefs.getInt("LoginType", 0);
        String suffix = loginType == 4 ? "" : loginType == 7 ? "_7" : "_0";
        String uid = prefs.getString("Uid" + suffix, "");
        // The encoded AccID is used both in the signature and as the form value.
        String accId = URLEncoder.encode(prefs.getString("AccID" + suffix, ""));
        String token = prefs.getString("Token" + suffix, "");
        // Whole seconds, sent as text so the signature and the form carry the same value.
        String timecall = String.valueOf(System.currentTimeMillis() / 1000);
        // The signed text is accId, uid, the key string, timecall and token concatenated; accId
        // "a", uid "u", timecall "1000" and token "t" sign "a", "u", the key, "1000t".
        String sign = IngamePayment.md5(accId + uid + "SIGNING_KEY_PLACEHOLDER" + timecall + token);

        String url = AnalyticsApplication.isDebug() ? "https://test.gameservice.example/auth_sdk/service_detail/"
                : "https://gameservice.example/auth_sdk/service_detail/";
        Ion.with(requireContext())
                .load("POST", url)
                .setBodyParameter("AccID", accId)
                .setBodyParameter("Uid", uid)
                .setBodyParameter("Token", token)
                .setBodyParameter("timecall", timecall)
                .setBodyParameter("GameID", args.getString("GAME_ID"))
                .setBodyParameter("nid", args.getString("nid"))
                .setBodyParameter("sign", sign)
                .asString()
                .setCallback((e, result) -> showDetail(result));
    }

    private void showDetail(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // When auth is not "1", desc is a message string, shown in the content view in place
            // of the question.
            if (!"1".equals(json.getString("auth"))) {
                contentText.setText(json.getString("desc"));
                return;
            }
            // When auth is "1", desc is an object with the question's fields.
            JSONObject desc = json.getJSONObject("desc");
            subjectText.setText(desc.getString("Subject"));
            sortText.setText(desc.getString("SortName"));
            dateText.setText(desc.getString("CreateDate"));
            contentText.setText(desc.getString("Content"));
            StringBuilder replies = new StringBuilder();
            // optJSONArray gives null when Replies is missing, and the loop's guard then shows no
            // replies.
            JSONArray array = desc.optJSONArray("Replies");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject reply = array.getJSONObject(i);
                // Each reply is its date, a newline, its content and a blank line; two replies
                // give "d1\nc1\n\nd2\nc2\n\n".
                replies.append(reply.getString("CreateDate")).append('\n').append(reply.getString("Content")).append("\n\n");
            }
            // trim removes the last reply's trailing blank line, so that example shows as
            // "d1\nc1\n\nd2\nc2".
            repliesText.setText(replies.toString().trim());
        } catch (Exception ex) {
            // Any parse error or missing field replaces the content with a fixed error message.
            contentText.setText("錯誤:取得資訊錯誤");
        }
    }

    /**
     * Resolves a view id by its resource name in the host app's package.
     */
    private int id(String name) {
        return getResources().getIdentifier(name, "id", requireContext().getPackageName());
    }
}
