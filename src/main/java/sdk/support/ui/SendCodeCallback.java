/*
 * Handles the server's answer to PhoneLogin's request for an SMS code and writes directly into
 * that activity's public fields. Every answer ends in a dialog: a network error, the server's desc
 * text, or a parse error. On auth "1" it also starts a countdown that reposts itself on the main
 * looper once a second through PhoneLogin's shared handler and code_run.
 */
package sdk.support.ui;

import android.os.Handler;
import android.os.Looper;

import com.dordetor.softstarsdk.PhoneLogin;
import com.koushikdutta.async.future.FutureCallback;

import org.json.JSONObject;

// Answer of PhoneLogin's code request: on success a 60 s countdown on the request button, and a dialog
public class SendCodeCallback implements FutureCallback<String> {
    /**
     * Shares second, handler, code_run and request_phone_code with PhoneLogin, which owns them.
     */
    public final PhoneLogin phone;

    public SendCodeCallback(PhoneLogin phone) {
        this.phone = phone;
    }

    @Override
    public void onCompleted(Exception e, String result) {
        if (e != null) {
            phone.showDialog("手機驗證", "連線失敗，請確認您的網路狀態再重新嘗試");
            return;
        }
        try {
            JSONObject json = new JSONObject(result);
            // The countdown starts only on auth "1", but the desc dialog below is shown for both
            // success and refusal.
            if ("1".equals(json.getString("auth"))) {
                startCountdown();
            }
            phone.showDialog("手機驗證", json.getString("desc"));
        } catch (Exception ex) {
            phone.showDialog("手機驗證", "錯誤:取得驗證碼錯誤");
        }
    }

    // Shows the seconds left on the button, once a second, and restores its text at 0
    private void startCountdown() {
        // Each success restarts the count at 60.
        phone.second = 60;
        if (phone.handler == null) {
            // The handler is created once on the main looper and kept on PhoneLogin for later
            // requests.
            phone.handler = new Handler(Looper.getMainLooper());
        }
        // Captured before the first tick overwrites the button, so the original label can be
        // restored.
        CharSequence buttonText = phone.request_phone_code.getText();
        phone.code_run = () -> {
            if (phone.second > 0) {
                phone.request_phone_code.setText(phone.second + "秒");
                phone.second--;
                // Reposts through the field, so the runnable that is current at that moment runs
                // next.
                phone.handler.postDelayed(phone.code_run, 1000);
            } else {
                phone.request_phone_code.setText(buttonText);
            }
        };
        // The first tick runs at once and shows "60秒"; after "1秒" the count is 0, and the next
        // tick, about 60 s after the start, restores the label.
        phone.code_run.run();
    }
}
