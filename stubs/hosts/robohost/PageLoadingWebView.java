package robohost;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Part of the start and the tests, not app code: the page loading of android.webkit.WebView, which
 * Robolectric's WebView leaves out. loadUrl fetches the page on a thread of its own (over the
 * network, any certificate accepted: only the loopback stand-ins are reached), then calls the
 * WebViewClient on the main looper as a WebView does: onPageStarted and onPageFinished when the
 * page came with status 200, onReceivedError otherwise. Registered in robolectric.properties.
 */
@Implements(WebView.class)
public class PageLoadingWebView extends ShadowWebView {
    @RealObject
    WebView view;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        Handler main = new Handler(Looper.getMainLooper());
        Thread t = new Thread(() -> {
            int status = fetch(url);
            main.post(() -> {
                WebViewClient client = getWebViewClient();
                if (client == null) return;
                if (status == 200) {
                    client.onPageStarted(view, url, null);
                    client.onPageFinished(view, url);
                } else {
                    client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "status " + status, url);
                }
            });
        }, "webview-load");
        t.setDaemon(true);
        t.start();
    }

    /** The page's HTTP status, or -1 when it could not be fetched. */
    private static int fetch(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (c instanceof HttpsURLConnection) {
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(null, new TrustManager[] {new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String type) {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String type) {
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }}, null);
                ((HttpsURLConnection) c).setSSLSocketFactory(ssl.getSocketFactory());
                ((HttpsURLConnection) c).setHostnameVerifier((host, session) -> true);
            }
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            int status = c.getResponseCode();
            java.io.InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            if (in != null) in.readAllBytes();
            return status;
        } catch (Exception e) {
            return -1;
        }
    }
}
