/*
 * A modal dialog with no title bar that shows a title and a message and offers one button. Its
 * layout and view ids are looked up by resource name at runtime. Pressing the button only calls
 * the owner's DialogCallback, and the owner decides whether to dismiss.
 */
package app.lornerex;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

// A plain message dialog: title, message and one button that calls back its owner
public class FeedbackDialog extends Dialog {
    /**
     * Must be assigned before the button is pressed, because the click handler calls it without a
     * null check.
     */
    public DialogCallback callback;
    private final String title, message;

    public interface DialogCallback {
        void dismissDialog();
    }

    public FeedbackDialog(Context context, String title, String message) {
        super(context);
        this.title = title;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the window rejects the feature
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        String pkg = getContext().getPackageName();
        setContentView(getContext().getResources().getIdentifier("feedbackdialog", "layout", pkg));
        // Back and outside touches do not close the dialog, so the button callback is the only way
        // out.
        setCancelable(false);
        ((TextView) findViewById(getContext().getResources().getIdentifier("dialogTitle", "id", pkg))).setText(title);
        ((TextView) findViewById(getContext().getResources().getIdentifier("dialogMessage", "id", pkg))).setText(message);
        Button button = findViewById(getContext().getResources().getIdentifier("dialogButton", "id", pkg));
        // The dialog does not dismiss itself here; closing is left to the owner's dismissDialog.
        button.setOnClickListener(v -> callback.dismissDialog());
    }
}
