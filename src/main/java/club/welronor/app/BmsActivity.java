/*
 * Hosts a local HTML page in a full-screen WebView and exposes two JavaScript objects to it: a
 * shell that can close the activity and report a fixed version string, and a Bluetooth bridge.
 * askBlePermission always ends in BleBridge.onPermissionResult, either at once when no runtime
 * request is needed or after the system dialog through onRequestPermissionsResult. The Back key is
 * first offered to the page's __back function. onDestroy shuts the bridge down before it destroys
 * the WebView.
 */
package club.welronor.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * BMS 参数调试页：在 WebView 中加载本地 bms.html，并提供应用壳与蓝牙桥接口。
 */
public class BmsActivity extends Activity {

    /**
     * Used only to match this request in onRequestPermissionsResult; any value that differs from
     * other request codes in this activity works.
     */
    private static final int REQ_BLE = 24833;

    private WebView web;
    private BleBridge ble;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        w.setStatusBarColor(Color.BLACK);           // 状态栏 + 导航栏全黑
        w.setNavigationBarColor(Color.BLACK);

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);                 // 允许 file:// 访问
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setTextZoom(100);                         // 禁系统字体放大
        s.setCacheMode(WebSettings.LOAD_DEFAULT);   // 默认缓存策略
        // The page may not load http resources when it is served over https.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.setBackgroundColor(0xFF080808);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        web.setWebViewClient(new WebViewClient());

        web.addJavascriptInterface(new Shell(this), "XiaoHangApp");
        // Kept in a field because askBlePermission, onRequestPermissionsResult and onDestroy all
        // call into it.
        ble = new BleBridge(this, web);
        web.addJavascriptInterface(ble, "XiaoHangBLE");
        // Both interfaces are added before loadUrl, so the page can see them on its first load.
        web.loadUrl("file:///android_asset/bms.html");
        setContentView(web);
    }

    /** 申请所需蓝牙权限，结果经 onRequestPermissionsResult 回传给 BleBridge。 */
    public void askBlePermission() {
        // Below Android 6.0, permissions are granted at install time, so the bridge is told right
        // away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // 6.0 以下无运行时权限，直接通过
            ble.onPermissionResult();
            return;
        }
        String[] req;
        boolean need;
        // Below Android 12, Bluetooth scanning depends on fine location. From 12 on, both
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted, or the dialog is shown for both.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            req = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            need = checkSelfPermission(req[0]) != PackageManager.PERMISSION_GRANTED;
        } else {
            req = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
            need = checkSelfPermission(req[0]) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(req[1]) != PackageManager.PERMISSION_GRANTED;
        }
        if (!need) { ble.onPermissionResult(); return; }
        requestPermissions(req, REQ_BLE);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        // The grant results are not read here; the bridge is told only that the request finished.
        if (code == REQ_BLE) ble.onPermissionResult();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 从其他页面返回后，回调页面的 __blePerm(true)。
        if (web != null) web.evaluateJavascript("try{window.__blePerm && __blePerm(true)}catch(e){}", null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && web != null) {
            // 页面的 __back 返回 0（或没有 __back）才关闭页面。
            web.evaluateJavascript("try{window.__back ? __back() : 0}catch(e){0}", new ValueCallback<String>() {
                // evaluateJavascript hands back a JSON value, so a returned string "0" arrives as
                // "\"0\"" and its quotes are stripped first. A null result, a missing __back or a
                // return of 0 finishes the activity; any other value leaves it open.
                public void onReceiveValue(String v) { if (v == null || "0".equals(v.replace("\"", "").trim())) finish(); }
            });
            // The key is consumed even while the script result is pending, so the default Back
            // handling never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (ble != null) ble.onDestroy();
        if (web != null) {
            // The interface is removed before destroy, and any failure during teardown is ignored.
            try { web.removeJavascriptInterface("XiaoHangBLE"); web.destroy(); } catch (Exception ignored) {}
        }
        super.onDestroy();
    }

    /** 给页面用的 JS 接口。 */
    public static class Shell {
        private final Activity act;
        Shell(Activity a) { act = a; }
        @JavascriptInterface
        public void close() { act.runOnUiThread(new Runnable() { public void run() { act.finish(); } }); }
        @JavascriptInterface
        public String version() { return "1.1.0"; }
    }
}
