/*
 * Hosts the site in a full-screen WebView and works to keep it from staying blank. onCreate stacks
 * the WebView, progress bar, pull hint, splash and BMS button in one FrameLayout, then loads the
 * current HostSwitch node. The WebViewClient drives shared flags: onPageStarted clears
 * offlineShown and pageReady and arms a 30s watchdog, and onPageFinished sets pageReady, cancels
 * the watchdog, hides the splash, injects shell script and probes for a leftover .boot element. A
 * timeout, a stuck .boot or the offline page's retry all clear caches and load HostSwitch.next().
 * Location prompts wait in geoCb/geoOrigin until onRequestPermissionsResult, and file choosers
 * wait in fileCb until onActivityResult.
 */
package club.welronor.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 电研社 Android 壳：全屏 WebView 承载站点页面。
 *
 *  • 开屏遮罩 + 首次引导 + 顶部进度条 + 下拉刷新（清缓存/注销 SW 后带时间戳重载）。
 *  • 防白屏：离线兜底页 + 30s 加载看门狗 + .boot 挂载自检，失败时清缓存并切换到下一个节点（HostSwitch）。
 *  • 定位权限转交页面与 NativeGeo；文件选择；电池调试悬浮按钮。
 */
public class MainActivity extends Activity {

  private static final String HOME = "https://app-main.example/?v=17";
  /**
   * The same version string is appended to the user agent, returned by Bridge.version(), shown on
   * the splash and written into window.__APP__.
   */
  private static final String VERSION = "1.1.0";
  /**
   * Used only in the injected window.__APP__ object; Bridge.versionCode() reads the installed
   * package instead.
   */
  private static final int VERSION_CODE = 7;
  // 设计色
  private static final int LIME = 0xFFC9F94F, INK = 0xFF0E1108, MUTED = 0xFF8F957E, CREAM = 0xFFF4F4EC;
  // 这些域名（含子域）在 WebView 内打开，其余 http(s) 链接交给系统
  private static final String[] IN_APP_HOSTS = {"app-main.example", "www.app-main.example", "app-mirror.example", "web.app-alt.example", "app-alt.example", "portal.example", "portal-mirror.example"};

  // 清空 Cache Storage 并注销全部 Service Worker
  private static final String JS_CLEAR_CACHES =
      "(function(){try{if(window.caches&&caches.keys){caches.keys().then(function(ks){for(var i=0;i<ks.length;i++){caches.delete(ks[i])}})}"
      + "if(navigator.serviceWorker&&navigator.serviceWorker.getRegistrations){"
      + "navigator.serviceWorker.getRegistrations().then(function(rs){for(var i=0;i<rs.length;i++){rs[i].unregister()}})}}catch(e){}return 1})()";

  /**
   * Set to null in onDestroy, so delayed runnables and callbacks check it before use.
   */
  private RefreshWebView web;
  private ProgressBar topBar;
  private FrameLayout root;
  private View splash;
  private TextView pullHint;
  /**
   * The pending WebView upload callback; it must be answered exactly once, either in
   * onActivityResult or with null when a new chooser replaces it.
   */
  private ValueCallback<Uri[]> fileCb;
  /**
   * lastRecoverAt throttles recover() to once per 10s, lastBackAt holds the 2s double-back window,
   * and splashAt marks when the splash went up so hideSplash can enforce a minimum display time.
   */
  private long lastRecoverAt, lastBackAt, splashAt;
  /**
   * Every delayed task (splash fallback, watchdog, mount probe, reloads) runs on the main looper,
   * so the flags below are only read and written on the UI thread.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  // offlineShown：离线页已加载（onPageStarted 时清零）；pageReady：本次加载已完成；
  // stuckWatch：加载超时看门狗句柄。
  private boolean offlineShown;
  private boolean pageReady;
  private Runnable stuckWatch;
  /**
   * Makes hideSplash run at most once, although the 9s timer, onPageFinished, showOffline and
   * recover all call it.
   */
  private boolean splashGone;
  private NativeGeo nativeGeo;
  /**
   * Together with geoOrigin this holds the single location prompt that is waiting for the system
   * permission dialog.
   */
  private GeolocationPermissions.Callback geoCb;
  private String geoOrigin;
  /**
   * Request codes that route results back to onActivityResult and onRequestPermissionsResult.
   */
  private static final int REQ_FILE = 20737, REQ_LOCATION = 20738;
  AppUpdater updater;
  private View bmsFab;     // 电池调试悬浮按钮

  /**
   * Converts dp to pixels, rounding to the nearest value; at density 2.75, dp(6) = 16.5 + 0.5 = 17
   * px.
   */
  private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

  // ── 电池调试悬浮按钮：单击开 BmsActivity，长按 0.7s 收起（下次打开 App 再出现），拖动后贴边。
  private void addBmsFab() {
    final TextView f = new TextView(this);
    f.setText("BMS");
    f.setTextColor(INK);
    f.setTextSize(11.5f);
    f.setTypeface(Typeface.DEFAULT_BOLD);
    f.setGravity(Gravity.CENTER);
    GradientDrawable c = new GradientDrawable();
    c.setColor(LIME);
    c.setShape(GradientDrawable.OVAL);
    c.setStroke(dp(1), 0x33000000);
    f.setBackground(c);
    f.setAlpha(0.93f);
    f.setElevation(dp(6));
    final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(50), dp(50));
    lp.gravity = Gravity.TOP | Gravity.START;
    root.addView(f, lp);
    bmsFab = f;
    // Posted so that it runs after layout, when root has a real size; before that getWidth() is 0.
    // Example at density 3 on a 1080x2200 root: left = 1080-150-42 = 888 and top = max(240,
    // 2200-150-450) = 1600.
    root.post(new Runnable() { // 默认停在右侧偏下
      public void run() {
        int W = root.getWidth(), H = root.getHeight();
        lp.leftMargin = Math.max(0, W - dp(50) - dp(14));
        lp.topMargin = Math.max(dp(80), H - dp(50) - dp(150));
        f.setLayoutParams(lp);
      }
    });
    f.setOnTouchListener(new View.OnTouchListener() { // 单击=开BMS页；长按=收起；拖动=移动
      // Per-gesture state: raw touch start (dx, dy), starting margins (sl, st), whether the 6dp
      // slop was passed, and whether the long-press hide has already fired.
      float dx, dy; int sl, st; boolean moved, hidden;
      final Runnable hide = new Runnable() { public void run() {
        hidden = true; f.setVisibility(View.GONE);
        Toast.makeText(MainActivity.this, "已收起，下次打开 App 会再出现", Toast.LENGTH_SHORT).show();
      } };
      public boolean onTouch(View v, MotionEvent e) {
        switch (e.getActionMasked()) {
          case MotionEvent.ACTION_DOWN:
            dx = e.getRawX(); dy = e.getRawY();
            sl = lp.leftMargin; st = lp.topMargin;
            moved = false; hidden = false;
            // Returning true on DOWN is what makes the view receive the following MOVE and UP
            // events. The 700ms hide fires only if no UP or drag cancels it first.
            ui.postDelayed(hide, 700); return true;
          case MotionEvent.ACTION_MOVE: {
            float mx = e.getRawX() - dx, my = e.getRawY() - dy;
            // Once the finger moves past 6dp the gesture counts as a drag for good, and the
            // pending hide is cancelled so a slow drag never hides the button.
            if (Math.abs(mx) > dp(6) || Math.abs(my) > dp(6)) { moved = true; ui.removeCallbacks(hide); }
            if (moved) {
              int l = (int) (sl + mx), t = (int) (st + my);
              // Clamps the button inside root horizontally and keeps it at least 40dp below the
              // top edge.
              l = Math.max(0, Math.min(l, root.getWidth() - dp(50)));
              t = Math.max(dp(40), Math.min(t, root.getHeight() - dp(50)));
              lp.leftMargin = l; lp.topMargin = t; v.setLayoutParams(lp);
            }
            return true; }
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            // If hide already ran, hidden is true and the release neither opens BMS nor snaps the
            // button.
            ui.removeCallbacks(hide);
            if (!hidden) {
              if (!moved) openBms();
              else { // 拖完贴边（左或右）
                int mid = root.getWidth() / 2;
                // The button centre is leftMargin + 25dp. At density 3 with a 1080px root (mid
                // 540), a margin of 400 gives 475 < 540 and snaps left to 36; otherwise it snaps
                // to 1080-150-36 = 894.
                lp.leftMargin = (lp.leftMargin + dp(25) < mid) ? dp(12) : root.getWidth() - dp(50) - dp(12);
                v.setLayoutParams(lp);
              }
            }
            return true;
        }
        // Other actions, such as a second pointer, are left unconsumed.
        return false;
      }
    });
  }

  // 单击启动 BmsActivity 电池调试页。
  private void openBms() {
    // Any launch failure becomes a toast, so a tap on the button cannot crash the shell.
    try { startActivity(new Intent(this, BmsActivity.class)); }
    catch (Throwable t) { Toast.makeText(this, "打不开电池调试页", Toast.LENGTH_SHORT).show(); }
  }

  @Override protected void onCreate(Bundle b) {
    // Started before super.onCreate, so failures anywhere in setup, including super.onCreate
    // itself inside onCreateInner, reach CrashGuard.fatal.
    CrashGuard.begin(this); // 最先启动崩溃守护
    // 初始化中任何异常都交给 CrashGuard.fatal 处理
    try { onCreateInner(b); } catch (Throwable t) { CrashGuard.fatal(this, t); }
  }
  private void onCreateInner(Bundle b) {
    super.onCreate(b);
    // Runs before setContentView, so the bar colours are already set when the first frame is
    // drawn.
    paintSystemBars();
    root = new FrameLayout(this);
    root.setBackgroundColor(CREAM); // WebView 首帧前的底色

    // ① WebView 全屏
    web = new RefreshWebView(this);
    // 安全模式下改用软件渲染
    if (CrashGuard.isSafeMode()) web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    // The order of addView sets the z-order: WebView at the bottom, then progress bar, pull hint
    // and splash, with the BMS button added last and drawn above the splash.
    root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setupWeb();

    // ② 顶部细进度条（不定进度，LIME 着色）
    topBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    topBar.setIndeterminate(true);
    topBar.setVisibility(View.GONE);
    topBar.setProgressTintList(android.content.res.ColorStateList.valueOf(LIME));
    topBar.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(LIME));
    FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(3));
    barLp.gravity = Gravity.TOP;
    root.addView(topBar, barLp);

    // ③ 下拉刷新指示胶囊（默认 alpha 0）
    pullHint = buildPullHint();
    root.addView(pullHint);

    // ④ 开屏遮罩置顶
    splash = buildSplash();
    root.addView(splash, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    // ⑤ 电池调试悬浮按钮
    addBmsFab();

    setContentView(root);
    SpeedEntry.attach(this); // 「测速」悬浮按钮
    // Taken just before the first load so hideSplash measures its 750ms minimum from here.
    splashAt = System.currentTimeMillis();
    // The first page comes from HostSwitch.current() rather than HOME.
    web.loadUrl(HostSwitch.current());
    // 9s 兜底收起开屏（页面迟迟未加载完时）
    ui.postDelayed(new Runnable() { public void run() { hideSplash(); } }, 9000);
    // Created immediately; only the first check is delayed. The null check in the delayed task
    // covers the object having been cleared.
    updater = new AppUpdater(this);
    // 冷启动 4s 后静默检查更新
    ui.postDelayed(new Runnable() { public void run() { if (updater != null) updater.check(false); } }, 4000);
  }

  // 首次启动引导（原生视图；点「开始使用」后写 SharedPreferences，此后不再出现）。
  private void maybeShowOnboarding() {
    // The same "xh_app" preferences file also holds the loc_asked flag used by the location
    // prompt.
    final SharedPreferences sp = getSharedPreferences("xh_app", MODE_PRIVATE);
    if (sp.getBoolean("onboarded", false)) {
      return;
    }

    // Added above everything once the splash is gone. Being clickable, it swallows touches so the
    // page underneath cannot be used until the user taps start.
    final FrameLayout ov = new FrameLayout(this);
    ov.setBackgroundColor(0xF20E1108);
    ov.setClickable(true); // 拦截穿透点击
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    int p = dp(26);
    col.setPadding(p, p, p, p);

    TextView t1 = new TextView(this);
    t1.setText("第一次用，看这三条");
    t1.setTextColor(0xFFF7F8F0);
    t1.setTextSize(20);
    t1.setTypeface(Typeface.DEFAULT_BOLD);
    col.addView(t1);
    TextView sub = new TextView(this);
    sub.setText("都是手机上能直接用的，不用登录也能看资料");
    sub.setTextColor(0xFF8B9278);
    sub.setTextSize(12.5f);
    // -2 and -1 are WRAP_CONTENT and MATCH_PARENT; the same shorthand is used throughout the
    // layouts below.
    LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(-2, -2);
    sp2.topMargin = dp(8);
    col.addView(sub, sp2);

    // Each row is {number, title, description}, laid out as a monospace lime number beside a title
    // and grey text.
    String[][] steps = {
      {"01","车型库","品牌 → 车型 → 参数表，价格标出来源，查得到才算数"},
      {"02","测速 · 改装计算","夹车把也能用，起步两三秒就出速度"},
      {"03","车友圈 · 配件评价","同城聊车、二手验车、谁踩过什么坑"}
    };
    for (String[] s : steps) {
      LinearLayout r = new LinearLayout(this);
      r.setOrientation(LinearLayout.HORIZONTAL);
      LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
      rp.topMargin = dp(20);
      col.addView(r, rp);
      TextView n = new TextView(this);
      n.setText(s[0]);
      n.setTextColor(LIME);
      n.setTextSize(12);
      n.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
      r.addView(n, new LinearLayout.LayoutParams(-2, -2));
      LinearLayout txt = new LinearLayout(this);
      txt.setOrientation(LinearLayout.VERTICAL);
      // Zero width with weight 1 makes the text column take the rest of the row, so long
      // descriptions wrap instead of pushing the row wider.
      LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1);
      tp.leftMargin = dp(14);
      r.addView(txt, tp);
      TextView title = new TextView(this);
      title.setText(s[1]);
      title.setTextColor(0xFFF2F4E9);
      title.setTextSize(15);
      title.setTypeface(Typeface.DEFAULT_BOLD);
      txt.addView(title);
      TextView d = new TextView(this);
      d.setText(s[2]);
      d.setTextColor(0xFF8B9278);
      d.setTextSize(12.5f);
      LinearLayout.LayoutParams dp2 = new LinearLayout.LayoutParams(-2, -2);
      dp2.topMargin = dp(5);
      txt.addView(d, dp2);
    }

    TextView go = new TextView(this);
    go.setText("开始使用");
    go.setTextColor(INK);
    go.setTextSize(15);
    go.setTypeface(Typeface.DEFAULT_BOLD);
    go.setGravity(Gravity.CENTER);
    GradientDrawable pill = new GradientDrawable();
    pill.setColor(LIME);
    pill.setCornerRadius(dp(26));
    go.setBackground(pill);
    LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, dp(48));
    gp.topMargin = dp(30);
    col.addView(go, gp);
    go.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      // Persisted when the user taps, so the next launch returns early at the onboarded check.
      sp.edit().putBoolean("onboarded", true).apply();
      // The overlay is removed only after the fade ends; until then it still blocks touches.
      ov.animate().alpha(0).setDuration(200).withEndAction(new Runnable() {
        public void run() {
          root.removeView(ov);
        }
      }).start();
    } });

    FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(-1, -2);
    cp.gravity = Gravity.CENTER_VERTICAL;
    ov.addView(col, cp);
    root.addView(ov, new FrameLayout.LayoutParams(-1, -1));
    // Starts transparent and fades in over 220ms.
    ov.setAlpha(0f);
    ov.animate().alpha(1f).setDuration(220).start();
  }

  // 系统栏：绘制实色背景（INK），API 23+ 去掉浅色状态栏图标标志。
  private void paintSystemBars() {
    Window w = getWindow();
    // Without this flag the status and navigation bar colours set below are not drawn.
    w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    w.setStatusBarColor(INK);
    w.setNavigationBarColor(INK);
    if (Build.VERSION.SDK_INT >= 23) {
      View dv = w.getDecorView();
      int flag = dv.getSystemUiVisibility();
      // Clearing the light-status-bar bit keeps the status icons light so they stay visible on the
      // dark INK bar.
      flag &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
      dv.setSystemUiVisibility(flag);
    }
  }

  /** 开屏遮罩：深色渐变底 + 图标 + 副标题 + 加载提示 + 版本号。 */
  private View buildSplash() {
    FrameLayout f = new FrameLayout(this);
    // A three-stop vertical gradient, dark at both ends with a slightly lighter middle.
    f.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[]{INK, 0xFF151A0C, INK}));

    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(Gravity.CENTER_HORIZONTAL);

    android.widget.ImageView logo = new android.widget.ImageView(this);
    // A missing logo resource is ignored and leaves an empty image slot of the same size.
    try { logo.setImageResource(R.drawable.ic_splash_logo); }
    catch (Throwable ignore) { }
    col.addView(logo, new LinearLayout.LayoutParams(dp(150), dp(110)));

    TextView tagline = new TextView(this);
    tagline.setText("电摩资料库 · 改装计算 · 车友圈");
    tagline.setTextColor(0xFFA7AE96);
    tagline.setTextSize(13.5f);
    LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(-2, -2); tl.topMargin = dp(20);
    col.addView(tagline, tl);

    // 加载提示：淡出到 0.35 再淡回
    final TextView loading = new TextView(this);
    loading.setText("正在加载…");
    loading.setTextColor(0xFF8B9278);
    loading.setTextSize(11.5f);
    // A single pulse, not a loop: after 300ms it fades to 0.35 over 700ms, then back to full over
    // 700ms.
    loading.animate().alpha(0.35f).setStartDelay(300).setDuration(700).withEndAction(new Runnable() {
      public void run() { loading.animate().alpha(1f).setDuration(700).start(); }
    }).start();
    LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(-2, -2); ll.topMargin = dp(40);
    col.addView(loading, ll);

    // The column is centred in the splash; the version label below is pinned separately to the
    // bottom.
    f.addView(col, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

    // 底部版本号
    TextView verTv = new TextView(this);
    verTv.setText("v" + VERSION);
    verTv.setTextColor(0xFF6A7159); verTv.setTextSize(10.5f);
    FrameLayout.LayoutParams vp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    vp.bottomMargin = dp(30); f.addView(verTv, vp);
    return f;
  }

  /** 收起开屏：至少展示 750ms 防一闪，再 260ms 淡出并移除。 */
  final void hideSplash() {
    // A second call returns at once, so only the first caller's timing counts.
    if (splashGone || splash == null) return;
    splashGone = true;
    // Example: if the page finishes 300ms after splashAt, the fade waits 450ms; after 2s it starts
    // immediately.
    long wait = Math.max(0, 750 - (System.currentTimeMillis() - splashAt));
    ui.postDelayed(new Runnable() { public void run() {
      splash.animate().alpha(0f).setDuration(260).withEndAction(new Runnable() {
        public void run() {
          // Clearing splash here also lets the null check above stop later calls.
          root.removeView(splash);
          splash = null;
          // Onboarding is tied to the splash's removal, so it can appear at most once per activity
          // instance.
          maybeShowOnboarding(); // 开屏收起后显示首次引导
        }
      }).start();
    }}, wait);
  }

  /** 下拉刷新指示胶囊（默认透明，藏在顶部之外）。 */
  private TextView buildPullHint() {
    TextView t = new TextView(this);
    t.setText("下拉刷新");
    t.setTextColor(INK);
    t.setTextSize(12);
    t.setTypeface(Typeface.DEFAULT_BOLD);
    int px = dp(14), py = dp(7);
    t.setPadding(px, py, px, py);
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(CREAM);
    bg.setCornerRadius(dp(20));
    bg.setStroke(dp(1), 0xFFE0E2D2);
    t.setBackground(bg);
    t.setAlpha(0f);
    // Starts 60dp above its top margin and invisible; onPull moves it down from -56dp as the
    // finger pulls.
    t.setTranslationY(-dp(60));
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2);
    lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    lp.topMargin = dp(10);
    t.setLayoutParams(lp);
    return t;
  }

  @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
  private void setupWeb() {
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setUseWideViewPort(true);
    s.setLoadWithOverviewMode(true);
    s.setSupportZoom(false);
    s.setBuiltInZoomControls(false);
    s.setDisplayZoomControls(false);
    s.setTextZoom(100);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    s.setMediaPlaybackRequiresUserGesture(false);
    // 不使用 HTTP 缓存，每次从网络加载
    s.setCacheMode(WebSettings.LOAD_NO_CACHE);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    // 页面可请求定位：启用 geolocation，权限由原生申请后再回调放行。
    s.setGeolocationEnabled(true);
    try {
      // Geolocation permission state is kept in a private files folder; if creating it fails,
      // geolocation stays enabled without a custom path.
      File gdb = new File(getFilesDir(), "geolocation");
      if (!gdb.exists()) gdb.mkdirs();
      s.setGeolocationDatabasePath(gdb.getAbsolutePath());
    } catch (Throwable gt) { }
    s.setSaveFormData(false);
    // Pages loaded over HTTPS cannot pull in HTTP subresources.
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

    // UA 标记，便于页面识别 app 内请求
    String ua = s.getUserAgentString();
    // The contains check keeps the token from being appended twice if the settings already carry
    // it.
    if (ua != null && !ua.contains("XiaoHangApp")) {
      s.setUserAgentString(ua + " XiaoHangApp/" + VERSION);
    }

    CookieManager cm = CookieManager.getInstance();
    cm.setAcceptThirdPartyCookies(web, false);
    web.setVerticalScrollBarEnabled(false);
    web.setOverScrollMode(View.OVER_SCROLL_NEVER);
    web.setBackgroundColor(CREAM);

    // JS ⟹ App 桥
    web.addJavascriptInterface(new Bridge(), "XiaoHangApp");
    // 原生定位：结果以 JS 形式推回页面
    nativeGeo = new NativeGeo(this, new NativeGeo.Pusher() {
      public void push(final String evt) {
        if (web != null) try { web.evaluateJavascript(evt, null); } catch (Throwable ig) { }
      }
    });
    web.addJavascriptInterface(nativeGeo, "XiaoHangGeo");

    // 下拉刷新：跟手显示胶囊，松手到位则清缓存后重载
    web.setPullCallback(new RefreshWebView.Callback() {
      public void onPull(float dist, boolean ready) {
        // Alpha reaches 1 when the pull equals dp(50); at half that it is 0.5. The pill tracks the
        // finger at 90% speed, starting from -56dp.
        pullHint.setAlpha(Math.min(1f, dist / dp(50)));
        pullHint.setTranslationY(-dp(56) + dist * 0.9f);
        pullHint.setText(ready ? "松开刷新" : "下拉刷新");
      }
      public void onRelease(float dist, boolean ready) {
        if (ready) {
          pullHint.setText("刷新中…");
          pullHint.animate().translationY(-dp(34)).alpha(1f).setDuration(140).start();
          // 清 Cache Storage、注销 SW、清 WebView 缓存，再带时间戳重载
          web.evaluateJavascript(JS_CLEAR_CACHES, null);
          try { web.clearCache(true); } catch (Throwable t) { }
          ui.postDelayed(new Runnable() { public void run() { reloadFresh(); } }, 350);
        } else {
          resetPullHint();
        }
      }
    });

    web.setWebViewClient(GuardClient.wrap(new WebViewClient() {

      // The older string overload and the request overload below both route through handleUrl.
      public boolean shouldOverrideUrlLoading(WebView v, String url) { return handleUrl(url); }

      public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        // Subframe navigations always load inside the WebView and are never sent to other apps.
        if (!req.isForMainFrame()) return false; // 仅主框架
        return handleUrl(req.getUrl() != null ? req.getUrl().toString() : "");
      }

      // Runs for every load, including the offline page, so a later failure can show the offline
      // page again and each load gets a fresh 30s watchdog.
      public void onPageStarted(WebView v, String url, Bitmap icon) {
        topBar.setVisibility(View.VISIBLE);
        offlineShown = false;
        pageReady = false;
        armStuckWatch();      // 加载超时看门狗（30s）
      }

      // Marks a successful load for CrashGuard and for the watchdog; checkMounted still follows up
      // in case the page finished loading but never mounted.
      public void onPageFinished(WebView v, String url) {
        CrashGuard.stable();
        pageReady = true;
        cancelStuckWatch();
        topBar.setVisibility(View.GONE);
        hideSplash();
        resetPullHint();
        injectShell(v);
        checkMounted(v); // 挂载自检（.boot 仍在=白屏）
      }

      public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
        // Only main-frame failures switch to the offline page; failing images or scripts are
        // ignored.
        if (req != null && req.isForMainFrame()) showOffline();
      }
      public void onReceivedError(WebView v, int code, String desc, String failingUrl) {
        // The legacy callback is handled only below API 23, where the request-based overload is
        // not called, and only when the failing URL is the page itself.
        if (Build.VERSION.SDK_INT < 23 && v.getUrl() != null && v.getUrl().equals(failingUrl)) showOffline();
      }
      // 主框架 5xx 才显示离线页
      public void onReceivedHttpError(WebView v, WebResourceRequest req, WebResourceResponse resp) {
        // A main-frame 4xx still shows the site's own page; only 5xx responses switch to the
        // offline page.
        if (req != null && req.isForMainFrame() && resp != null && resp.getStatusCode() >= 500) showOffline();
      }

      // 证书错误一律拒绝
      public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
        if (h == null) return;
        // Cancelling aborts the load; if the main frame fails this way, onReceivedError may then
        // show the offline page.
        h.cancel();
      }
    }));

    web.setWebChromeClient(new WebChromeClient() {
      // 页面请求定位：已有权限直接放行，否则原生申请后在 onRequestPermissionsResult 回调。
      public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
        geoOrigin = origin; geoCb = cb;
        // The third argument, retain=false, means the WebView asks again on the next request
        // instead of remembering the grant.
        if (hasLocationPermission()) { cb.invoke(origin, true, false); clearGeoPending(); return; }
        // 已申请过且不再显示系统框 ⟹ 直接拒绝并引导去设置
        boolean asked = getSharedPreferences("xh_app", MODE_PRIVATE).getBoolean("loc_asked", false);
        // A missing rationale alone cannot tell "never asked" from "denied for good", so the
        // stored loc_asked flag is needed; only after an earlier request is the prompt skipped and
        // the user sent to the settings dialog.
        if (asked && Build.VERSION.SDK_INT >= 23 && !shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
          cb.invoke(origin, false, false); clearGeoPending(); showLocationDialog(); return;
        }
        getSharedPreferences("xh_app", MODE_PRIVATE).edit().putBoolean("loc_asked", true).apply();
        try {
          // Below API 23 this is never reached, because hasLocationPermission returns true there.
          // The pending callback is answered in onRequestPermissionsResult.
          requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOCATION);
        } catch (Throwable t) { cb.invoke(origin, false, false); clearGeoPending(); }
      }
      // 文件上传
      public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, WebChromeClient.FileChooserParams p) {
        // A chooser that is still pending is answered with null first, so the WebView is never
        // left waiting on a dropped callback.
        if (fileCb != null) fileCb.onReceiveValue(null);
        fileCb = cb;
        try {
          Intent it = new Intent(Intent.ACTION_GET_CONTENT);
          it.addCategory(Intent.CATEGORY_OPENABLE);
          it.setType("*/*");
          startActivityForResult(Intent.createChooser(it, "选择文件"), REQ_FILE);
          return true;
        } catch (ActivityNotFoundException e) {
          fileCb = null;
          // Returning false tells the WebView no chooser was shown; fileCb is cleared so
          // onActivityResult will not answer it later.
          return false;
        }
      }
    });

    // 文件下载交给外部应用打开
    web.setDownloadListener(new DownloadListener() {
      public void onDownloadStart(String url, String ua, String cd, String mt, long len) {
        // The download URL is handed to whatever app opens it; user agent, content disposition,
        // MIME type and length are not used.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Throwable t) { }
      }
    });
  }

  private boolean hasLocationPermission() {
    // API 23 以下安装时即授权
    if (Build.VERSION.SDK_INT < 23) return true;
    try {
      // Either fine or coarse location counts as granted, matching the two permissions requested.
      return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
          || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    } catch (Throwable t) { return false; }
  }
  private void clearGeoPending() { geoOrigin = null; geoCb = null; }

  // 定位权限结果：回调页面的挂起请求并通知 NativeGeo；拒绝时引导去设置
  @Override public void onRequestPermissionsResult(int rc, String[] perms, int[] results) {
    super.onRequestPermissionsResult(rc, perms, results);
    if (rc != REQ_LOCATION) return;
    // The result is read from the actual permission state, not the results array, so a cancelled
    // dialog with empty results still gets a definite answer.
    boolean granted = hasLocationPermission();
    // The page's geolocation prompt is answered first, then NativeGeo is told, so both paths see
    // the same outcome.
    try { if (geoCb != null && geoOrigin != null) geoCb.invoke(geoOrigin, granted, false); } catch (Throwable t) { }
    clearGeoPending();
    if (nativeGeo != null) nativeGeo.onPermissionResult(granted);
    if (!granted) showLocationDialog();
  }

  private void showLocationDialog() {
    try {
      new android.app.AlertDialog.Builder(this)
          .setTitle("测速需要位置权限")
          .setMessage("电研社测速是靠手机 GPS 算速度和里程的，不给位置权限就只能显示 0。\n\n去「设置 → 应用 → 电研社 → 权限 → 位置」里选「使用应用时允许」，回来再进测速页就行了。")
          .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) { openAppSettings(); }
          })
          .setNegativeButton("以后再说", null)
          .show();
    } catch (Throwable t) { }
  }
  private void openAppSettings() {
    try {
      Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      // The "package:" URI opens this app's own details screen, where the permission can be
      // changed.
      i.setData(Uri.parse("package:" + getPackageName()));
      startActivity(i);
    } catch (Throwable t) { }
  }

  // 链接分流：白名单域名在 WebView 内加载；其余 http(s) 与 mailto/tel/sms 交给系统；其他 scheme 拦下。
  private boolean handleUrl(String url) {
    // Returning false lets the WebView handle an empty or null URL itself.
    if (url == null || url.isEmpty()) return false;
    if (SpeedEntry.openIfSpeed(this, url)) return true;
    // These schemes go to the system's handlers; a missing handler is ignored but the navigation
    // is still cancelled.
    if (url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("sms:")) {
      try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Throwable t) { }
      return true;
    }
    // Any other non-web scheme is cancelled in the WebView and not handed to other apps.
    if (!(url.startsWith("http://") || url.startsWith("https://"))) return true; // 其他 scheme：直接拦下

    Uri u = Uri.parse(url);
    // The host is lowercased so the list match ignores case; a URL with no host becomes "" and
    // matches nothing.
    String host = u.getHost() == null ? "" : u.getHost().toLowerCase();
    boolean inApp = false;
    for (String h : IN_APP_HOSTS) {
      // The leading dot means a real subdomain of a listed host matches, while a host that merely
      // ends in the same letters does not.
      if (host.equals(h) || host.endsWith("." + h)) { inApp = true; break; }
    }
    if (inApp) return false; // 域内：WebView 加载

    // Web links outside the list open in an external app; true stops the WebView from loading them
    // too.
    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Throwable t) { }
    return true;
  }

  private void resetPullHint() {
    pullHint.setText("下拉刷新");
    // Slides the pill back to its resting spot at -56dp and fades it out.
    pullHint.animate().alpha(0f).translationY(-dp(56)).setDuration(160).start();
  }

  // ── 防白屏 ──────────────────────────────────────────────────
  // 加载超时看门狗：30s 内未完成加载则 recover。
  private void armStuckWatch() {
    // Cancelling first keeps at most one watchdog pending even when loads start in quick
    // succession.
    cancelStuckWatch();
    stuckWatch = new Runnable() { public void run() {
      // The check on pageReady at fire time covers a finish that raced with the timeout.
      if (!pageReady) recover("load-timeout");
    }};
    ui.postDelayed(stuckWatch, 30000);
  }
  private void cancelStuckWatch() {
    if (stuckWatch != null) { ui.removeCallbacks(stuckWatch); stuckWatch = null; }
  }

  // 挂载自检：onPageFinished 后 4s 探 .boot，仍存在=页面未挂载→recover。
  private void checkMounted(final WebView v) {
    // Waits 4s after onPageFinished so that the page's own script has time to replace the .boot
    // placeholder.
    ui.postDelayed(new Runnable() { public void run() {
      if (isFinishing() || v == null) return;
      try {
        v.evaluateJavascript(JS_BOOT_PROBE, new ValueCallback<String>() {
          public void onReceiveValue(String r) {
            // evaluateJavascript returns the result JSON-encoded, so the string '0' arrives with
            // its quotes; null or any other value leaves the page alone.
            if ("\"0\"".equals(r)) recover("boot-stuck");
          }
        });
      } catch (Throwable t) { }
    }}, 4000);
  }
  private static final String JS_BOOT_PROBE =
      "(function(){try{return document.querySelector('.boot')?'0':'1'}catch(e){return '1'}})()";

  /**
   * 自救：10s 内只执行一次；清缓存与 SW 后，500ms 后加载下一个节点。
   */
  private void recover(String cause) {
    long now = System.currentTimeMillis();
    // The first call always passes because lastRecoverAt starts at 0. Example: a watchdog fires at
    // t and the probe reports .boot at t+3s; the second is ignored.
    if (now - lastRecoverAt < 10_000) return; // 10s 内只认一次（防看门狗+探针连环）
    // The stamp is taken before the null and finishing check, so even a skipped attempt blocks
    // others for 10s.
    lastRecoverAt = now;
    if (web == null || isFinishing()) return;
    cancelStuckWatch();
    hideSplash();
    try { web.evaluateJavascript(JS_CLEAR_CACHES, null); web.clearCache(true); }
    catch (Throwable t) { }
    ui.postDelayed(new Runnable() { public void run() {
      // Switches to the next node; retry() in the bridge takes the same path.
      final String url = HostSwitch.next();
      // The new node gets its own 30s watchdog; onPageStarted will arm it again once loading
      // actually starts.
      pageReady = false; armStuckWatch();
      if (web != null) web.loadUrl(url);
    }}, 500);
  }

  // 带时间戳参数 rn 重载当前页（无当前地址时用当前节点），替换掉旧的 rn。
  private void reloadFresh() {
    if (web == null) return;
    String cur = web.getUrl();
    // Drops an old rn parameter, then a trailing ? or &. Example: "/?v=17&rn=123" becomes
    // "/?v=17&", then "/?v=17", and finally "/?v=17&rn=<now>"; a bare "/?rn=5" becomes "/" and
    // then "/?rn=<now>".
    String base = (cur == null || cur.length() == 0 ? HostSwitch.current() : cur)
        .replaceAll("([?&])rn=\\d+&?", "$1")
        .replaceAll("[?&]$", "");
    String url = base + (base.indexOf('?') >= 0 ? "&" : "?") + "rn=" + System.currentTimeMillis();
    pageReady = false; armStuckWatch();
    web.loadUrl(url);
  }

  /** 注入壳层：锁定 viewport、加入触控样式，并设置 window.__APP__。 */
  private void injectShell(WebView v) {
    // Runs on every finished page. The viewport is overwritten each time, while the __APP_SHELL__
    // guard keeps the style from being added twice to the same document; window.__APP__ is set on
    // every run.
    v.evaluateJavascript(
      "(function(){try{"
      + "var m=document.querySelector('meta[name=viewport]');if(m){"
      + "m.setAttribute('content','width=device-width,initial-scale=1,maximum-scale=1,minimum-scale=1,user-scalable=no,viewport-fit=cover');}"
      + "if(!window.__APP_SHELL__){window.__APP_SHELL__=1;"
      + "var s=document.createElement('style');s.id='app-shell-style';s.textContent="
      + "'html{-webkit-text-size-adjust:100%!important;}"
      + "body{-webkit-tap-highlight-color:transparent!important;-webkit-touch-callout:none!important;overscroll-behavior-y:contain;}"
      // 禁止长按选择文本，输入控件除外
      + "*{-webkit-user-select:none;user-select:none;}"
      + "input,textarea,select,[contenteditable=\\\"true\\\"]{-webkit-user-select:text!important;user-select:text!important;}"
      + "img{-webkit-user-drag:none;}"
      + "a:active,button:active,[role=\\\"button\\\"]:active{opacity:.72!important;}';"
      + "document.head.appendChild(s);}"
      + "window.__APP__={platform:'android',version:'" + VERSION + "',versionCode:" + VERSION_CODE + "};"
      + "}catch(e){}})();", null);
  }

  // ── 离线 / 错误页（走本地 asset，不依赖网络） ──────────────────
  private void showOffline() {
    // Only one offline load per page start; onPageStarted and retry() reset the flag.
    if (offlineShown) return; offlineShown = true;
    topBar.setVisibility(View.GONE);
    hideSplash();
    resetPullHint();
    // The current node is used as base URL, so the offline HTML runs under the site's origin and
    // can still reach the XiaoHangApp bridge.
    web.loadDataWithBaseURL(HostSwitch.current(), offlineHtml(), "text/html", "utf-8", null);
  }

  /** 读取 assets/offline.html，失败时用内置的简易页面。 */
  private String offlineHtml() {
    try {
      InputStream is = getAssets().open("offline.html");
      BufferedReader r = new BufferedReader(new InputStreamReader(is, "utf-8"));
      StringBuilder sb = new StringBuilder();
      String ln;
      while ((ln = r.readLine()) != null) sb.append(ln).append('\n');
      r.close();
      return sb.toString();
    } catch (Throwable t) {
      // This fallback page's button calls XiaoHangApp.retry(), which moves on to the next node.
      return "<html><body style=\"background:#0E1108;color:#F4F4EC;font-family:sans-serif;display:flex;align-items:center;justify-content:center;height:100vh;margin:0\"><div style=\"text-align:center\"><p>网络没连上</p><button onclick=\"XiaoHangApp.retry()\" style=\"padding:12px 22px;border-radius:999px;border:0;background:#C9F94F;color:#0E1108;font-weight:700\">重新加载</button></div></body></html>";
    }
  }

  // ── 返回：先回退页面历史，否则两次返回退出 ──────────────────────────
  @Override public void onBackPressed() {
    // WebView history comes first; exiting is handled only when the page cannot go back.
    if (web != null && web.canGoBack()) { web.goBack(); return; } // 页面历史栈回退
    long now = System.currentTimeMillis();
    // A second press within 2s exits; otherwise this press starts a new window and shows the
    // toast.
    if (now - lastBackAt < 2000) super.onBackPressed();           // 再按一次退出
    else { lastBackAt = now; Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show(); }
  }

  @Override protected void onActivityResult(int req, int res, Intent data) {
    if (req == REQ_FILE) {
      if (fileCb != null) {
        Uri[] results = null;
        // A cancelled pick or missing data gives null, which the WebView treats as no selection.
        if (res == RESULT_OK && data != null) {
          if (data.getData() != null) results = new Uri[]{data.getData()};
          else if (data.getClipData() != null) {
            int n = data.getClipData().getItemCount();
            results = new Uri[n];
            for (int i = 0; i < n; i++) results[i] = data.getClipData().getItemAt(i).getUri();
          }
        }
        // The callback is answered and cleared, so it is used exactly once per chooser.
        fileCb.onReceiveValue(results);
        fileCb = null;
      }
      return;
    }
    super.onActivityResult(req, res, data);
  }

  @Override protected void onPause() {
    if (web != null) web.onPause();
    // Location stops in the background; onResume restarts it.
    if (nativeGeo != null) nativeGeo.pause(); // 后台停止原生定位
    super.onPause();
  }
  // 回前台：恢复 WebView 与定位，并静默检查更新
  @Override protected void onResume() {
    super.onResume();
    if (web != null) web.onResume();
    if (nativeGeo != null) nativeGeo.resume();
    // Runs on every return to the foreground, including the first resume after onCreate.
    if (updater != null) {
      updater.onResume();
      updater.check(false);
    }
  }

  @Override protected void onDestroy() {
    if (nativeGeo != null) { nativeGeo.destroy(); nativeGeo = null; }
    if (web != null) {
      // The WebView is detached from the layout before CrashGuard destroys it; setting web to null
      // makes pending tasks and the geo pusher skip it.
      root.removeView(web);
      CrashGuard.destroyQuietly(web);
      web = null;
    }
    super.onDestroy();
  }

  /** JS ⟹ App 桥。 */
  public class Bridge {
    /**
     * The WebView calls these methods on its own background thread, so the methods that touch
     * views or the activity post to the UI thread.
     */
    @JavascriptInterface public String version() { return VERSION; }
    @JavascriptInterface public int versionCode() {
      // Read from the installed package rather than VERSION_CODE; 0 if the lookup fails.
      try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; } catch (Throwable t) { return 0; }
    }
    @JavascriptInterface public boolean online() {
      try {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
      } catch (Throwable t) { return true; }
    }
    @JavascriptInterface public void retry() {
      // 离线页「重新加载」：清缓存与 SW 后切换到下一个节点加载
      runOnUiThread(new Runnable() { public void run() {
        // Cleared first so that, if this node also fails, the offline page can be shown again.
        offlineShown = false;
        if (web == null) return;
        try { web.evaluateJavascript(JS_CLEAR_CACHES, null); web.clearCache(true); } catch (Throwable t) { }
        pageReady = false; armStuckWatch();
        web.loadUrl(HostSwitch.next());
      }});
    }
    @JavascriptInterface public void close() {
      runOnUiThread(new Runnable() { public void run() { finish(); } });
    }
    // 页面主动检查更新
    @JavascriptInterface public void checkUpdate() {
      // Passes true, unlike the silent false checks run on start and resume.
      runOnUiThread(new Runnable() { public void run() { if (updater != null) updater.check(true); } });
    }
  }
}
