/*
 * Exposes a few methods to page JavaScript, and each one forwards to the SpeedActivity passed to
 * the constructor. Every call except platform does nothing when that activity is null.
 */
package club.welronor.app;

import android.webkit.JavascriptInterface;

/**
 * JavaScript bridge for SpeedActivity.
 */
public class SpeedShell {
    private final SpeedActivity act;
    public SpeedShell(SpeedActivity a) { this.act = a; }

    /**
     * Returns a fixed string that page script can check to detect this bridge.
     */
    @JavascriptInterface
    public String platform() { return "android-inapp"; }

    @JavascriptInterface
    public boolean hasPermission() { return act != null && act.hasLocPerm(); }

    @JavascriptInterface
    public void requestPermission() { if (act != null) act.askLocation(); }

    @JavascriptInterface
    public void openBms() { if (act != null) act.openBmsPage(); }

    @JavascriptInterface
    public void close() { if (act != null) act.closePage(); }

    @JavascriptInterface
    public void keepAwake(boolean on) { if (act != null) act.setKeepAwake(on); }

    @JavascriptInterface
    public void openAppSettings() { if (act != null) act.openAppSettings(); }

    @JavascriptInterface
    public void toast(String s) { if (act != null) act.toast(s); }
}
