/*
 * Returning true from onRenderProcessGone tells the WebView the loss was handled, so the app
 * process is not killed.
 */
package club.welronor.app;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class GuardClient26 extends GuardClient {

    GuardClient26(WebViewClient inner) { super(inner); }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        onRenderDead(view);
        return true;
    }
}
