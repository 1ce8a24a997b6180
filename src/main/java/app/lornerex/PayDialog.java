/*
 * A title-less, non-cancelable dialog built from a layout found by name. Its single button only
 * reports to the owner's Callback, which decides when to close.
 */
package app.lornerex;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

// The "payment done" dialog: one text and one button that calls back its owner
public class PayDialog extends Dialog {
    /**
     * Must be set before the button is pressed; the click calls it without a null check.
     */
    public Callback callback;

    public interface Callback {
        void onDismissed();
    }

    public PayDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        String pkg = getContext().getPackageName();
        setContentView(getContext().getResources().getIdentifier("paydialog", "layout", pkg));
        // Back and outside touches are ignored, so the Callback is the only way out.
        setCancelable(false);
        Button button = findViewById(getContext().getResources().getIdentifier("payButton", "id", pkg));
        button.setOnClickListener(v -> callback.onDismissed());
    }
}
