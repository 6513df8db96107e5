/*
 * Robolectric tests of MainActivity, the WebView shell. They cover splash and onboarding, link
 * routing, the speed and BMS floating buttons, the offline page and host switching, pull to
 * refresh, the JavaScript bridges, location and file prompts, downloads, back handling and crash
 * recovery. Tests call the WebViewClient and WebChromeClient captured in start directly, advance
 * the main looper clock with idle, and read loads, scripts, toasts and started intents from the
 * shadows. setUp clears static state left by earlier tests and points the update check at a closed
 * local port before start builds the activity. Calling start again within a test acts as a next
 * launch, and files and preferences written so far remain.
 */
package club.welronor.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-12: the shell as Android starts it, with Robolectric's WebView shadow as the page. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "club.welronor.app")
public class MainActivityTest {

  /**
   * Start URL and its mirror. After reset, HostSwitch.current() begins at NODE0, and the first
   * switch moves to NODE1.
   */
  static final String NODE0 = "https://portal.example/?v=18", NODE1 = "https://portal-mirror.example/?v=18";

  private ActivityController<MainActivity> ctl;
  private MainActivity act;
  private WebView web;
  /**
   * Captured at start so tests can fire page events without a real engine.
   */
  private WebViewClient client;
  private WebChromeClient chrome;

  @Before public void setUp() {
    // the app's statics outlive one test in Robolectric's sandbox
    HostSwitch.reset();
    ReflectionHelpers.setStaticField(CrashGuard.class, "ctx", null);
    // the update check stays on this machine: nothing listens there, so it fails silently
    Arrays.fill(ManifestFetcher.MANIFESTS, "http://localhost:1/version.json");
    start();
  }

  /**
   * Builds and resumes a new activity and captures its WebView and clients again; references taken
   * from an earlier start are not updated.
   */
  private void start() {
    ctl = Robolectric.buildActivity(MainActivity.class).setup();
    act = ctl.get();
    web = BmsActivityTest.findWeb(act.getWindow().getDecorView());
    client = shadowOf(web).getWebViewClient();
    chrome = shadowOf(web).getWebChromeClient();
  }

  /**
   * Advances the main looper clock by ms, running every task that falls due.
   */
  static void idle(long ms) { ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS); }

  /**
   * Simulates a page load with no error between start and finish.
   */
  private void loaded(String url) { client.onPageStarted(web, url, null); client.onPageFinished(web, url); }

  /**
   * Pre-order list of the tree, root first.
   */
  static List<View> views(View v, List<View> out) {
    out.add(v);
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
    return out;
  }

  /**
   * Matches the whole text exactly; returns null once no view shows it, which is how tests check
   * that a view was removed.
   */
  private TextView text(String s) {
    for (View v : views(act.getWindow().getDecorView(), new ArrayList<View>()))
      if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) return (TextView) v;
    return null;
  }

  /**
   * The URL is always NODE0; only the main-frame flag varies, and that flag is what the error
   * handlers are tested on.
   */
  private static WebResourceRequest req(final boolean main) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(NODE0); }
      public boolean isForMainFrame() { return main; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return null; }
    };
  }

  /**
   * Single-pointer event at the given view coordinates, recycled after dispatch.
   */
  static void touch(View v, int action, float x, float y) {
    MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
    v.dispatchTouchEvent(e);
    e.recycle();
  }

  /**
   * Pops one started intent: an explicit one comes back as its short class name, such as
   * ".SpeedActivity", others as action and data, and null when none is left.
   */
  private String started() {
    Intent it = shadowOf(act).getNextStartedActivity();
    return it == null ? null : it.getComponent() != null ? it.getComponent().getShortClassName() : it.getAction() + " " + it.getData();
  }

  @Test public void startShowsSplashLoadsNodeAndOnboardsOnce() {
    // The first load goes to the current host, which after reset is NODE0.
    assertEquals(HostSwitch.current(), shadowOf(web).getLastLoadedUrl());
    assertEquals(NODE0, HostSwitch.current());
    assertNotNull(text("电摩资料库 · 改装计算 · 车友圈"));
    assertNotNull(text("v1.1.0"));
    ImageView logo = null;
    for (View v : views(act.getWindow().getDecorView(), new ArrayList<View>())) if (v instanceof ImageView) logo = (ImageView) v;
    // The last ImageView in pre-order is taken as the logo and must come from the splash logo
    // drawable.
    assertEquals(R.drawable.ic_splash_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());

    loaded(NODE0);
    // 1.5 s after the page finishes, the splash is gone and the onboarding button shows.
    idle(1500);
    assertNull(text("v1.1.0"));
    TextView go = text("开始使用");
    assertNotNull(go);
    go.performClick();
    idle(500);
    assertNull(text("开始使用"));

    // the next start: no page finish, the splash goes after 9 s and no onboarding follows
    start();
    // 4.5 s in, the splash still shows; by 9.5 s it has gone, though no page ever finished.
    idle(4500);
    assertNotNull(text("v1.1.0"));
    idle(5000);
    assertNull(text("v1.1.0"));
    assertNull(text("开始使用"));
  }

  @Test public void linksStayInSiteOrGoToTheSystem() {
    // False lets the load go on in the WebView: both node hosts and their subdomains stay inside.
    assertFalse(client.shouldOverrideUrlLoading(web, "https://portal.example/cars"));
    assertFalse(client.shouldOverrideUrlLoading(web, req(true)));
    assertFalse(client.shouldOverrideUrlLoading(web, "https://m.portal-mirror.example/x"));
    assertNull(started());
    // Other hosts, and the mailto and tel schemes, are handed to the system as ACTION_VIEW with
    // the original URI.
    assertTrue(client.shouldOverrideUrlLoading(web, "https://notportal.example/"));
    assertEquals(Intent.ACTION_VIEW + " https://notportal.example/", started());
    assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@b.example"));
    assertEquals(Intent.ACTION_VIEW + " mailto:a@b.example", started());
    assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
    assertEquals(Intent.ACTION_VIEW + " tel:10086", started());
    // intent: URLs are consumed but start nothing.
    assertTrue(client.shouldOverrideUrlLoading(web, "intent://x#Intent;end"));
    assertNull(started());
    // One fixed external URL opens the native speed screen instead.
    assertTrue(client.shouldOverrideUrlLoading(web, "https://welronor.pages.dev/speed"));
    assertEquals(".SpeedActivity", started());
  }

  @Test public void speedButtonIsAddedOnceOpensSpeedAndKeepsItsPlace() {
    // Lets the activity add its own button first, so the attach call below must not add a second
    // one.
    idle(2000);
    ViewGroup content = act.findViewById(android.R.id.content);
    SpeedEntry.attach(act);
    int n = 0;
    for (View v : views(content, new ArrayList<View>())) if ("welronor-speed-fab".equals(v.getTag())) n++;
    assertEquals(1, n);
    View fab = content.findViewWithTag("welronor-speed-fab");
    // Down and up at the same spot count as a tap, which opens the speed screen.
    touch(fab, MotionEvent.ACTION_DOWN, 10, 10);
    touch(fab, MotionEvent.ACTION_UP, 10, 10);
    assertEquals(".SpeedActivity", started());

    // A 100 px move makes this a drag: nothing starts, and the new margins are saved under the two
    // preference keys.
    touch(fab, MotionEvent.ACTION_DOWN, 300, 400);
    touch(fab, MotionEvent.ACTION_MOVE, 200, 300);
    touch(fab, MotionEvent.ACTION_UP, 200, 300);
    assertNull(started());
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fab.getLayoutParams();
    android.content.SharedPreferences sp = act.getSharedPreferences("welronor_speed_fab", Context.MODE_PRIVATE);
    assertEquals(lp.rightMargin, sp.getInt("fab_right", -1));
    assertEquals(lp.bottomMargin, sp.getInt("fab_bottom", -1));
    // dropped in the right half it snaps to the right edge, in the left half to the left edge
    int dp14 = (int) (14 * act.getResources().getDisplayMetrics().density + 0.5f);
    assertEquals(dp14, lp.rightMargin);
    touch(fab, MotionEvent.ACTION_DOWN, 300, 400);
    touch(fab, MotionEvent.ACTION_MOVE, 300 - content.getWidth() / 2, 400);
    touch(fab, MotionEvent.ACTION_UP, 300 - content.getWidth() / 2, 400);
    // Snapped to the left edge: rightMargin is the parent width minus the button width minus 14
    // dp, for example 480 - 56 - 14 = 410 for a 480 px parent and a 56 px button at density 1.
    assertEquals(content.getWidth() - lp.width - dp14, lp.rightMargin);

    // the next start puts it where it was left
    start();
    View again = act.findViewById(android.R.id.content).findViewWithTag("welronor-speed-fab");
    assertEquals(lp.rightMargin, ((FrameLayout.LayoutParams) again.getLayoutParams()).rightMargin);
    assertEquals(lp.bottomMargin, ((FrameLayout.LayoutParams) again.getLayoutParams()).bottomMargin);
  }

  @Test public void mainFrameErrorOr5xxShowsOfflinePageAndRetryLoadsNextNode() {
    client.onPageStarted(web, NODE0, null);
    // Subresource errors are ignored.
    client.onReceivedError(web, req(false), null);
    // A main-frame 404 does not count as the host being down; only the 5xx below shows the offline
    // page.
    client.onReceivedHttpError(web, req(true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
    assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
    client.onReceivedHttpError(web, req(true), new WebResourceResponse("text/html", "utf-8", 503, "Busy", null, null));
    // The offline page is loaded as data, with NODE0 as its base URL and a retry button that calls
    // the bridge.
    Object first = shadowOf(web).getLastLoadDataWithBaseURL();
    assertNotNull(first);
    assertEquals(NODE0, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
    assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("XiaoHangApp.retry()"));
    client.onPageStarted(web, NODE0, null);
    client.onReceivedError(web, req(true), null);
    // A network error on the main frame also shows the offline page, as a new load.
    assertNotSame(first, shadowOf(web).getLastLoadDataWithBaseURL());

    MainActivity.Bridge app = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("XiaoHangApp");
    // retry posts its work, so idle runs it; it moves to NODE1 and clears the cache.
    app.retry();
    idle(100);
    assertEquals(NODE1, shadowOf(web).getLastLoadedUrl());
    assertTrue(shadowOf(web).wasClearCacheCalled());
  }

  @Test public void stuckLoadOrBootProbeRecoversToNextNodeOncePerTenSeconds() {
    client.onPageStarted(web, NODE0, null);
    // With no finish, no switch has happened at 29 s but one has by 30.6 s, so the stuck-load
    // limit lies in between.
    idle(29000);
    assertEquals(NODE0, shadowOf(web).getLastLoadedUrl());
    idle(1600);
    assertEquals(NODE1, shadowOf(web).getLastLoadedUrl());

    // 5 s later the probe finds .boot still there: too soon for another switch
    loaded(NODE1);
    // 4.1 s after the page finishes, the probe script has run; its answer is given by hand.
    idle(4100);
    // The probe's answer is a JSON-encoded string, hence the quotes.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
    idle(600);
    assertEquals(NODE1, shadowOf(web).getLastLoadedUrl());
    // a mounted page is left alone
    loaded(NODE1);
    idle(4100);
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
    idle(600);
    assertEquals(NODE1, shadowOf(web).getLastLoadedUrl());
    loaded(NODE1);
    idle(4100);
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
    idle(600);
    // This answer comes about 13.5 s after the switch (three rounds of 4.1 s plus two of 0.6 s),
    // past 10 s, so a switch is made, here to the www host. The first answer, at 4.1 s, was too
    // soon.
    assertEquals("https://www.portal.example/?v=18", shadowOf(web).getLastLoadedUrl());
  }

  @Test public void fullPullReloadsWithFreshRn() {
    // The URL carries rn=123 so that a reload's new rn can be told apart.
    web.loadUrl(NODE0 + "&rn=123");
    float d = act.getResources().getDisplayMetrics().density;
    // a short pull only shows the hint
    touch(web, MotionEvent.ACTION_DOWN, 50, 10);
    // A 60 dp pull only shows the pull hint, and releasing does not reload.
    touch(web, MotionEvent.ACTION_MOVE, 50, 10 + 60 * d);
    assertNotNull(text("下拉刷新"));
    touch(web, MotionEvent.ACTION_UP, 50, 10 + 60 * d);
    idle(1000);
    assertEquals(NODE0 + "&rn=123", shadowOf(web).getLastLoadedUrl());

    touch(web, MotionEvent.ACTION_DOWN, 50, 10);
    // At 150 dp the hint changes to the release text, and releasing reloads.
    touch(web, MotionEvent.ACTION_MOVE, 50, 10 + 150 * d);
    assertNotNull(text("松开刷新"));
    touch(web, MotionEvent.ACTION_UP, 50, 10 + 150 * d);
    idle(1000);
    String url = shadowOf(web).getLastLoadedUrl();
    // The reload keeps the host and v and replaces rn with fresh digits; the cache is also
    // cleared.
    assertTrue(url, url.matches("https://portal\\.example/\\?v=18&rn=\\d+"));
    assertNotEquals(NODE0 + "&rn=123", url);
    assertTrue(shadowOf(web).wasClearCacheCalled());
  }

  @Test public void bridgeAnswersAndAppObjectIsInjected() {
    MainActivity.Bridge app = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("XiaoHangApp");
    assertEquals("1.1.0", app.version());
    assertEquals(7, app.versionCode());
    // online follows the active network, so null network info gives false.
    assertTrue(app.online());
    shadowOf((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    assertFalse(app.online());
    loaded(NODE0);
    // When the page finishes, the activity evaluates a script that defines window.__APP__ with the
    // same version values the bridge returns.
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.__APP__={platform:'android',version:'1.1.0',versionCode:7}"));
    app.close();
    // close is posted, so the activity is finishing only after idle.
    idle(100);
    assertTrue(act.isFinishing());
  }

  @Test public void locationPromptIsAnsweredAndFixesReachThePage() {
    final List<String> answers = new ArrayList<>();
    GeolocationPermissions.Callback cb = new GeolocationPermissions.Callback() {
      public void invoke(String origin, boolean allow, boolean retain) { answers.add(origin + " " + allow); }
    };
    String origin = "https://portal.example/";
    chrome.onGeolocationPermissionsShowPrompt(origin, cb);
    // Without the location permission, the prompt starts a system request with code 20738 and
    // holds the page's callback until the answer comes.
    assertEquals(20738, shadowOf(act).getLastRequestedPermission().requestCode);
    assertTrue(answers.isEmpty());
    act.onRequestPermissionsResult(20738, new String[0], new int[0]);
    // An empty result counts as a refusal: the page gets false, and a dialog offers the app's
    // settings.
    assertEquals(List.of(origin + " false"), answers);
    AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("测速需要位置权限", shadowOf(dlg).getTitle());
    dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(100);
    // The positive button opens this package's details settings page.
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:club.welronor.app", started());
    // asked before and refused: no system prompt, answered no, the dialog again
    ShadowAlertDialog.reset();
    chrome.onGeolocationPermissionsShowPrompt(origin, cb);
    assertEquals(origin + " false", answers.get(1));
    assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

    shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    chrome.onGeolocationPermissionsShowPrompt(origin, cb);
    // Once the permission is granted, the page is allowed at once, with no system request.
    assertEquals(origin + " true", answers.get(2));

    NativeGeo geo = (NativeGeo) shadowOf(web).getJavascriptInterface("XiaoHangGeo");
    geo.start();
    idle(100);
    Location l = new Location(LocationManager.NETWORK_PROVIDER);
    l.setLatitude(30.5);
    l.setLongitude(114.3);
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf((LocationManager) act.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    String js = BmsActivityTest.joined(BmsActivityTest.drain(web));
    // Coordinates are sent with six decimals, and a fix with no speed sends spd as null.
    assertTrue(js, js.contains("window.__diyanGeoPush({\"lat\":30.500000,\"lon\":114.300000"));
    assertTrue(js, js.contains("\"spd\":null"));
  }

  @Test public void fileChooserAnswersThePageOnce() {
    final List<String> got = new ArrayList<>();
    ValueCallback<Uri[]> cb = new ValueCallback<Uri[]>() {
      public void onReceiveValue(Uri[] v) { got.add(Arrays.toString(v)); }
    };
    // true tells the WebView the app will answer. The chooser wraps GET_CONTENT and is started for
    // result code 20737.
    assertTrue(chrome.onShowFileChooser(web, cb, null));
    Intent it = shadowOf(act).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CHOOSER, it.getAction());
    assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) it.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    act.onActivityResult(20737, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://f/1")));
    // The same result arriving twice answers the page only once, since the callback is dropped
    // after use.
    act.onActivityResult(20737, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://f/1")));
    assertEquals(List.of("[content://f/1]"), got);

    // a new chooser answers a pending one with nothing
    chrome.onShowFileChooser(web, cb, null);
    chrome.onShowFileChooser(web, cb, null);
    assertEquals("null", got.get(1));
    Intent two = new Intent();
    ClipData clip = ClipData.newRawUri("", Uri.parse("content://f/2"));
    clip.addItem(new ClipData.Item(Uri.parse("content://f/3")));
    two.setClipData(clip);
    // A ClipData result gives every URI, in order.
    act.onActivityResult(20737, Activity.RESULT_OK, two);
    assertEquals("[content://f/2, content://f/3]", got.get(2));
    chrome.onShowFileChooser(web, cb, null);
    // A cancel answers null, making four answers in all, one per chooser.
    act.onActivityResult(20737, Activity.RESULT_CANCELED, null);
    assertEquals("null", got.get(3));
    assertEquals(4, got.size());
  }

  @Test public void downloadsGoToTheSystem() {
    // A download is not handled in the WebView; its URL goes to ACTION_VIEW.
    shadowOf(web).getDownloadListener().onDownloadStart("https://portal.example/f.pdf", "ua", "", "application/pdf", 10);
    assertEquals(Intent.ACTION_VIEW + " https://portal.example/f.pdf", started());
  }

  @Test public void backGoesThroughHistoryThenNeedsTwoPresses() {
    shadowOf(web).setCanGoBack(true);
    // While there is history, back only goes back in the WebView.
    act.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    shadowOf(web).setCanGoBack(false);
    act.onBackPressed();
    assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
    // 2.5 s is past the exit window, so the next press only shows the toast again, and the press
    // after it exits.
    idle(2500);
    act.onBackPressed();
    assertFalse(act.isFinishing());
    act.onBackPressed();
    assertTrue(act.isFinishing());
  }

  @Test public void unfinishedStartMeansSafeModeAndCrashesAreSaved() throws Exception {
    // boot.flag exists from start until a page finishes.
    File flag = new File(act.getFilesDir(), "boot.flag");
    assertTrue(flag.exists());
    assertFalse(CrashGuard.isSafeMode());
    // A second start that finds the flag still there turns on safe mode, which draws the WebView
    // in software.
    start();
    assertTrue(CrashGuard.isSafeMode());
    assertEquals(View.LAYER_TYPE_SOFTWARE, web.getLayerType());
    loaded(NODE0);
    // A finished page removes the flag.
    assertFalse(flag.exists());

    // fatal replaces the content with a scrollable failure message and writes the stack trace to
    // the crash file.
    CrashGuard.fatal(act, new IllegalStateException("boom"));
    View shown = ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    assertTrue(shown instanceof ScrollView);
    assertTrue(((TextView) ((ScrollView) shown).getChildAt(0)).getText().toString().startsWith("启动失败"));
    File crash = new File(act.getFilesDir(), CrashGuard.CRASH_FILE);
    assertTrue(new String(Files.readAllBytes(crash.toPath()), "UTF-8").contains("java.lang.IllegalStateException: boom"));

    // a dead render process is recorded and the activity made anew
    assertTrue(client.onRenderProcessGone(web, null));
    assertTrue(new String(Files.readAllBytes(crash.toPath()), "UTF-8").contains("webview render process gone"));
  }

  @Test public void bmsButtonOpensBmsAndHidesOnLongPress() {
    idle(1000);
    // Found by its text label.
    TextView fab = text("BMS");
    touch(fab, MotionEvent.ACTION_DOWN, 5, 5);
    touch(fab, MotionEvent.ACTION_UP, 5, 5);
    assertEquals(".BmsActivity", started());

    // dragged to the left half it snaps to the left side
    float d = act.getResources().getDisplayMetrics().density;
    touch(fab, MotionEvent.ACTION_DOWN, 300, 300);
    // A 200 dp move to the left lands the button in the left half, where it snaps to a 12 dp left
    // margin, for example 24 px at density 2.
    touch(fab, MotionEvent.ACTION_MOVE, 300 - 200 * d, 250);
    touch(fab, MotionEvent.ACTION_UP, 300 - 200 * d, 250);
    assertNull(started());
    assertEquals((int) (12 * d + 0.5f), ((FrameLayout.LayoutParams) fab.getLayoutParams()).leftMargin);

    touch(fab, MotionEvent.ACTION_DOWN, 5, 5);
    // Holding for 800 ms counts as a long press: the button hides, a toast says it will come back
    // on the next launch, and nothing opens.
    idle(800);
    touch(fab, MotionEvent.ACTION_UP, 5, 5);
    assertEquals(View.GONE, fab.getVisibility());
    assertEquals("已收起，下次打开 App 会再出现", ShadowToast.getTextOfLatestToast());
    assertNull(started());
  }
}
