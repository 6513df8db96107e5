/*
 * Shows a bundled speed page in a full-screen WebView and links it to native code: NativeGeo is
 * exposed as XiaoHangGeo and SpeedShell as XiaoHangSpeed, and the activity itself is the Pusher
 * that runs NativeGeo's JavaScript in the page. Location permission is requested on entry with
 * NativeGeo's request code, and the result is handed back to it. Lifecycle callbacks pause and
 * resume both the WebView and location updates, and the back key first asks the page whether it
 * handled the press.
 */
package club.welronor.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class SpeedActivity extends Activity implements NativeGeo.Pusher {

  private static final String PAGE = "file:///android_asset/speed.html";
  private static final int BG = 0xFF07050D;

  private WebView web;
  private NativeGeo geo;
  private SpeedShell shell;

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    Window w = getWindow();
    // The screen stays on from the start; setKeepAwake can later clear or restore this.
    w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    w.setStatusBarColor(BG);
    w.setNavigationBarColor(BG);

    web = new WebView(this);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(true);
    s.setLoadWithOverviewMode(true);
    s.setUseWideViewPort(true);
    s.setTextZoom(100);
    // The page is loaded without using the cache.
    s.setCacheMode(WebSettings.LOAD_NO_CACHE);
    web.setBackgroundColor(BG);
    web.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
    web.setWebViewClient(new WebViewClient());

    geo = new NativeGeo(this, this);
    web.addJavascriptInterface(geo, "XiaoHangGeo");

    // 原生附送接口：SpeedShell
    shell = new SpeedShell(this);
    web.addJavascriptInterface(shell, "XiaoHangSpeed");

    setContentView(web);
    web.loadUrl(PAGE);

    askLocation();     // 进来就申请定位权限
  }

  // ---- 定位权限 ----

  boolean hasLocPerm() {
    if (Build.VERSION.SDK_INT < 23) return true;
    return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
          == PackageManager.PERMISSION_GRANTED
        || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
          == PackageManager.PERMISSION_GRANTED;
  }

  void askLocation() {
    if (hasLocPerm()) {
      // With permission already held this only restarts updates the page had asked for; NativeGeo
      // ignores it otherwise.
      if (geo != null) geo.onPermissionResult(true);
      return;
    }
    if (Build.VERSION.SDK_INT >= 23) {
      try {
        // Uses the same request code as NativeGeo so onRequestPermissionsResult forwards the
        // outcome to it.
        requestPermissions(new String[] {
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION
        }, NativeGeo.REQ_LOCATION);
      } catch (Throwable ignored) {}
    }
  }

  @Override
  public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
    super.onRequestPermissionsResult(code, perms, res);
    if (code != NativeGeo.REQ_LOCATION) return;
    // The grant is read back from the system rather than from res, so either fine or coarse
    // location counts.
    boolean ok = hasLocPerm();
    if (geo != null) geo.onPermissionResult(ok);
    if (!ok) toast("没给定位权限，测速读不到 GPS");
  }

  // ---- 原生动作（都包 try）----

  void openBmsPage() {
    // These actions post to the UI thread so they can be invoked from any thread, and they catch
    // failures so a failed call shows a toast or does nothing instead of crashing.
    runOnUiThread(new Runnable() {
      @Override public void run() {
        try { startActivity(new Intent(SpeedActivity.this, BmsActivity.class)); }
        catch (Throwable t) { toast("BMS 打不开"); }
      }
    });
  }

  void closePage() {
    runOnUiThread(new Runnable() {
      @Override public void run() { finish(); }
    });
  }

  void setKeepAwake(final boolean on) {
    runOnUiThread(new Runnable() {
      @Override public void run() {
        try {
          if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable ignored) {}
      }
    });
  }

  void openAppSettings() {
    runOnUiThread(new Runnable() {
      @Override public void run() {
        try {
          Intent it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
          it.setData(Uri.parse("package:" + getPackageName()));
          startActivity(it);
        } catch (Throwable t) {
          toast("请到系统设置里手动打开定位权限");
        }
      }
    });
  }

  void toast(final String s) {
    runOnUiThread(new Runnable() {
      @Override public void run() {
        try { Toast.makeText(SpeedActivity.this, s, Toast.LENGTH_SHORT).show(); }
        catch (Throwable ignored) {}
      }
    });
  }

  // ---- NativeGeo.Pusher ----
  @Override
  public void push(final String js) {
    // After onDestroy web is null, so late pushes are dropped.
    if (web == null || js == null) return;
    runOnUiThread(new Runnable() {
      @Override public void run() {
        try { web.evaluateJavascript(js, null); } catch (Throwable ignored) {}
      }
    });
  }

  // ---- 生命周期 ----
  @Override
  protected void onResume() {
    super.onResume();
    if (web != null) web.onResume();
    if (geo != null) geo.resume();
  }

  @Override
  protected void onPause() {
    // The WebView and location updates pause before super.onPause; geo keeps wanted so onResume
    // restarts them.
    if (web != null) web.onPause();
    if (geo != null) geo.pause();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Location stops first, then the WebView is detached from its parent before destroy, and web
    // is cleared so push ignores later calls.
    if (geo != null) geo.destroy();
    if (web != null) {
      try {
        android.view.ViewParent p = web.getParent();
        if (p instanceof ViewGroup) ((ViewGroup) p).removeView(web);
        web.removeAllViews();
        web.destroy();
      } catch (Throwable ignored) {}
      web = null;
    }
    super.onDestroy();
  }

  // 返回键：先问网页要不要自己处理，网页返回 0 才关闭页面。
  @Override
  public boolean onKeyDown(int code, KeyEvent event) {
    if (code == KeyEvent.KEYCODE_BACK) {
      if (web != null) {
        try {
          web.evaluateJavascript(
            "(function(){try{return window.__back?window.__back():0}catch(e){return 0}})()",
            new ValueCallback<String>() {
              @Override public void onReceiveValue(String v) {
                // evaluateJavascript returns JSON, so a returned 0 arrives as 0 and a string "0"
                // arrives quoted; both close the page, as does null, while any other value keeps
                // it open.
                if (v == null || "0".equals(v.replace("\"", "").trim())) finish();
              }
            });
          // The key is consumed at once; closing happens later in the callback.
          return true;
        } catch (Throwable ignored) {}
      }
      finish();
      return true;
    }
    return super.onKeyDown(code, event);
  }
}
