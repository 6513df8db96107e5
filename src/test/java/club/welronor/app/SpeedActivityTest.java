/*
 * Drives SpeedActivity under Robolectric. setUp builds the activity and finds its WebView. Each
 * test then acts through the JavaScript interfaces the activity registered on that WebView and
 * reads back the script it evaluated, using drain and joined from BmsActivityTest. One test grants
 * location, starts NativeGeo and feeds a simulated GPS fix through the LocationManager shadow. One
 * denies the permission and expects an error call plus a toast. The last exercises SpeedShell for
 * the keep-screen-on flag, opening BmsActivity, and a back key whose outcome the page's answer
 * decides.
 */
package club.welronor.app;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static club.welronor.app.BmsActivityTest.drain;
import static club.welronor.app.BmsActivityTest.joined;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: the speed screen, with Robolectric's location shadow as the GPS. */
@RunWith(RobolectricTestRunner.class)
public class SpeedActivityTest {

  private SpeedActivity act;
  private WebView web;

  @Before public void setUp() {
    act = Robolectric.buildActivity(SpeedActivity.class).setup().get();
    web = BmsActivityTest.findWeb(act.getWindow().getDecorView());
  }

  @Test public void asksLocationAndPushesFixesToThePage() throws Exception {
    assertEquals("file:///android_asset/speed.html", shadowOf(web).getLastLoadedUrl());
    String page = BmsActivityTest.asset("speed.html");
    for (String fn : new String[]{"__diyanGeoPush", "__diyanGeoErr", "__back"})
      assertTrue(fn, page.contains("window." + fn + " ="));
    // The permission request is made during setup, before anything is granted, and must carry
    // NativeGeo.REQ_LOCATION.
    assertEquals(NativeGeo.REQ_LOCATION, shadowOf(act).getLastRequestedPermission().requestCode);

    shadowOf((Application) RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // The grant is set on the application shadow first and the result arrives with empty arrays,
    // so this outcome cannot come from a grantResults entry.
    act.onRequestPermissionsResult(NativeGeo.REQ_LOCATION, new String[0], new int[0]);
    NativeGeo geo = (NativeGeo) shadowOf(web).getJavascriptInterface("XiaoHangGeo");
    geo.start();
    // Drained here so that the drain after the fix is read on its own.
    drain(web);

    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(31.2);
    l.setLongitude(121.5);
    l.setAccuracy(4f);
    l.setSpeed(8.5f);
    l.setTime(System.currentTimeMillis());
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf((LocationManager) act.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    String js = joined(drain(web));
    assertTrue(js, js.contains("window.__diyanGeoPush("));
    // The 8.5f speed appears with six decimals, "8.500000", and latitude 31.2 likewise appears as
    // "31.200000" in latest().
    assertTrue(js, js.contains("\"spd\":8.500000"));
    assertTrue(geo.latest().contains("\"lat\":31.200000"));
  }

  @Test public void refusalReachesThePageAndAToast() {
    drain(web);
    // A denied grantResults entry must reach the page as error code 1 with the text "permission
    // denied".
    act.onRequestPermissionsResult(NativeGeo.REQ_LOCATION, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
    assertTrue(joined(drain(web)).contains("__diyanGeoErr(1,\"permission denied\")"));
    assertEquals("没给定位权限，测速读不到 GPS", ShadowToast.getTextOfLatestToast());
  }

  @Test public void shellKeepsAwakeOpensBmsAndAsksThePageOnBack() {
    SpeedShell sh = (SpeedShell) shadowOf(web).getJavascriptInterface("XiaoHangSpeed");
    int keep = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    // The flag is cleared first and then set, so the masked check proves both directions.
    sh.keepAwake(false);
    drain(web);
    assertEquals(0, act.getWindow().getAttributes().flags & keep);
    sh.keepAwake(true);
    drain(web);
    assertEquals(keep, act.getWindow().getAttributes().flags & keep);

    sh.openBms();
    drain(web);
    Intent it = shadowOf(act).getNextStartedActivity();
    assertEquals(BmsActivity.class.getName(), it.getComponent().getClassName());

    // the page handled back itself
    assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    // The key is consumed at once, and the decision comes later through the evaluateJavascript
    // callback: "1" keeps the activity and "0" finishes it.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
    assertFalse(act.isFinishing());
    act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
    assertTrue(act.isFinishing());
  }
}
