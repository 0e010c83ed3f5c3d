/*
 * Ties a WebView's page loads to ServerCloudCreateActivity's dialogs and keeps all navigation
 * inside the WebView.
 */
package eu.evlavan.homer;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The terms dialog is shown whenever a page finishes. The progress dialog is dismissed and
 * clearProgressDialog called only while one exists.
 */
final class ServerCloudWebViewClient extends WebViewClient {
    final ServerCloudCreateActivity activity;

    ServerCloudWebViewClient(ServerCloudCreateActivity activity) {
        super();
        this.activity = activity;
        return;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // termsDialog must be set before any page finishes, as it is shown without a null check.
        this.activity.termsDialog.show();
        if (this.activity.progressDialog != null) {
            this.activity.progressDialog.dismiss();
            ServerCloudCreateActivity.clearProgressDialog(this.activity);
        }
        return;
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Errors get only the default handling; the progress dialog stays until a page finishes.
        super.onReceivedError(view, errorCode, description, failingUrl);
        return;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load every link itself instead of handing it to another
        // app.
        return false;
    }
}
