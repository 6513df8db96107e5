/*
 * Wraps another WebViewClient so that an exception thrown by any forwarded callback is swallowed
 * instead of crashing the app. Each override calls inner inside a try. On a throw, the
 * URL-override checks return false, so the WebView loads the URL itself, and the other callbacks
 * do nothing. With no inner client, SSL errors and HTTP auth requests are cancelled. wrap picks a
 * subclass on API 26 and later that also recovers from render-process death.
 */
package club.welronor.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class GuardClient extends WebViewClient {

    protected final WebViewClient inner;

    GuardClient(WebViewClient inner) { this.inner = inner; }

    public static WebViewClient wrap(WebViewClient c) {
        try {
            if (c == null) return null;
            // An existing wrapper is returned as is, so wrapping twice never nests.
            if (c instanceof GuardClient) return c;
            // Render-process callbacks exist only from API 26, so that override lives in a
            // separate subclass.
            if (Build.VERSION.SDK_INT >= 26) return new GuardClient26(c);
            return new GuardClient(c);
        } catch (Throwable t) {
            // If building the wrapper fails, the unwrapped client is returned.
            return c;
        }
    }

    /** Render process died. Record it, then recreate the showing Activity. */
    protected void onRenderDead(WebView view) {
        try { CrashGuard.save(new RuntimeException("webview render process gone")); } catch (Throwable ignored) {}
        try {
            Context c = view.getContext();
            // recreate rebuilds the activity and its WebView. A view with a non-Activity context
            // only gets the record saved.
            if (c instanceof Activity) ((Activity) c).recreate();
        } catch (Throwable ignored) {}
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Without an inner client, or if it throws, false lets the WebView load the URL itself.
        try { return inner != null && inner.shouldOverrideUrlLoading(view, url); }
        catch (Throwable t) { return false; }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        try { return inner != null && inner.shouldOverrideUrlLoading(view, request); }
        catch (Throwable t) { return false; }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        try { if (inner != null) inner.onPageStarted(view, url, favicon); } catch (Throwable ignored) {}
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        try { if (inner != null) inner.onPageFinished(view, url); } catch (Throwable ignored) {}
    }

    @Override
    public void onReceivedError(WebView view, int code, String desc, String url) {
        try { if (inner != null) inner.onReceivedError(view, code, desc, url); } catch (Throwable ignored) {}
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        try { if (inner != null) inner.onReceivedError(view, request, error); } catch (Throwable ignored) {}
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse resp) {
        try { if (inner != null) inner.onReceivedHttpError(view, request, resp); } catch (Throwable ignored) {}
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling rejects the certificate, so the resource does not load.
        try { if (inner != null) inner.onReceivedSslError(view, handler, error); else if (handler != null) handler.cancel(); }
        catch (Throwable ignored) {}
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Cancelling declines the request, so no credentials are sent.
        try { if (inner != null) inner.onReceivedHttpAuthRequest(view, handler, host, realm);
              else if (handler != null) handler.cancel(); }
        catch (Throwable ignored) {}
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        try { if (inner != null) inner.onLoadResource(view, url); } catch (Throwable ignored) {}
    }
}
