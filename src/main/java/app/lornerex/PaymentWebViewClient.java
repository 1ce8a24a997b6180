/*
 * Routes navigation inside a WebView by URL scheme. Both overloads of shouldOverrideUrlLoading
 * parse the target into a Uri and pass it to openOutside. openOutside lets http and https load in
 * place and hands every other scheme to the system as an ACTION_VIEW intent.
 */
package app.lornerex;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Keeps http(s) links in the WebView; other schemes (intent:, market:, app links) go to the system
public class PaymentWebViewClient extends WebViewClient {
    public final Activity activity;

    public PaymentWebViewClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Overload used on newer API levels, where the request already carries a Uri.
        return openOutside(request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Overload used on older API levels, which pass the URL as a string.
        return openOutside(Uri.parse(url));
    }

    private boolean openOutside(Uri uri) {
        String scheme = uri.getScheme();
        // The scheme check ignores case, and returning false lets the WebView load the page
        // itself.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
        }
        // Returns true even when no app accepted the intent, so the WebView never tries to load
        // the non-web scheme.
        return true;
    }
}
