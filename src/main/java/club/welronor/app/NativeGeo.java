/*
 * Feeds device location fixes to a web page and answers its location queries through JavaScript
 * bridge methods. Bridge calls arrive off the main thread, so start, stop and the lifecycle hooks
 * post to the ui handler, where listeners and the permission request are handled. Every fix passes
 * through deliver, which keeps only newer ones in last, formats them with fixJson and pushes a JS
 * call through the Pusher; errors are pushed the same way. wanted records that the page asked for
 * updates, so resume and a granted permission can restart them.
 */
package club.welronor.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;

import java.util.List;
import java.util.Locale;

public class NativeGeo {

  public interface Pusher { void push(String js); }

  /**
   * Request code for the location permission dialog; the hosting activity routes results with this
   * code to onPermissionResult.
   */
  public static final int REQ_LOCATION = 20738;
  /**
   * Minimum interval between updates for each provider; the minimum distance passed with it is
   * zero.
   */
  private static final long MIN_TIME_MS = 300;

  private final Activity act;
  private final Pusher pusher;
  private final Handler ui = new Handler(Looper.getMainLooper());

  private LocationManager lm;
  /**
   * Volatile because latest reads it on the bridge thread while deliver writes it on the main
   * thread.
   */
  private volatile Location last;
  /**
   * wanted survives pause, so resume restarts updates only if the page started them and has not
   * stopped them since.
   */
  private volatile boolean wanted;
  private boolean listening;
  /**
   * Set after the first dialog; later starts without permission report error 1 instead of asking
   * again.
   */
  private boolean permAsked;

  private final LocationListener listener = new LocationListener() {
    @Override public void onLocationChanged(Location location) { deliver(location); }
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
  };

  public NativeGeo(Activity a, Pusher p) { act = a; pusher = p; }

  // ---- JS bridge ----
  @JavascriptInterface public boolean supported() { return true; }

  @JavascriptInterface public boolean permission() { return hasPermission(); }

  @JavascriptInterface public boolean enabled() {
    try {
      LocationManager m = mgr();
      if (m == null) return false;
      if (m.isProviderEnabled(LocationManager.GPS_PROVIDER)) return true;
      return m.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    } catch (Throwable e) { return true; }
  }

  @JavascriptInterface public void start() {
    ui.post(new Runnable() { @Override public void run() { startInternal(); } });
  }

  @JavascriptInterface public void stop() {
    ui.post(new Runnable() {
      @Override public void run() { wanted = false; stopUpdates(); }
    });
  }

  @JavascriptInterface public String latest() {
    Location l = last;
    return l == null ? "" : fixJson(l);
  }

  // ---- Activity lifecycle ----
  public void pause() { ui.post(new Runnable() { @Override public void run() { stopUpdates(); } }); }

  public void resume() {
    ui.post(new Runnable() {
      @Override public void run() { if (wanted) startInternal(); }
    });
  }

  /**
   * Runs directly instead of posting, so it must be called on the main thread, as the activity's
   * onDestroy does.
   */
  public void destroy() { wanted = false; stopUpdates(); }

  public void onPermissionResult(final boolean granted) {
    ui.post(new Runnable() {
      @Override public void run() {
        // Denial is reported to the page as error 1; a grant restarts updates only if the page had
        // asked for them.
        if (granted) { if (wanted) startInternal(); }
        else err(1, "permission denied");
      }
    });
  }

  // ---- internals ----
  private LocationManager mgr() {
    if (lm == null) {
      try { lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE); }
      catch (Throwable t) {}
    }
    return lm;
  }

  private boolean hasPermission() {
    if (Build.VERSION.SDK_INT < 23) return true;
    try {
      return act.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
          || act.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    } catch (Throwable e) { return false; }
  }

  private void startInternal() {
    wanted = true;
    // wanted is set first so that a later grant resumes this start.
    if (!hasPermission()) { askPermission(); return; }
    LocationManager m = mgr();
    if (m == null) { err(2, "no location service"); return; }
    // Both providers share one listener, so the single removeUpdates call in stopUpdates detaches
    // both.
    if (!listening) {
      listening = true;
      listen(m, LocationManager.GPS_PROVIDER);
      listen(m, LocationManager.NETWORK_PROVIDER);
    }
    try {
      // Sends the newest cached fix across enabled providers at once, so the page has a position
      // before the first update arrives.
      List<String> providers = m.getProviders(true);
      Location best = null;
      if (providers != null) for (String p : providers) {
        try {
          Location l = m.getLastKnownLocation(p);
          if (l != null && (best == null || newer(l, best))) best = l;
        } catch (Throwable ignored) {}
      }
      if (best != null) deliver(best);
    } catch (Throwable ignored) {}
  }

  private void listen(LocationManager m, String provider) {
    try { m.requestLocationUpdates(provider, MIN_TIME_MS, 0f, listener, Looper.getMainLooper()); }
    catch (Throwable t) {}
  }

  private void stopUpdates() {
    if (!listening) return;
    listening = false;
    LocationManager m = mgr();
    if (m != null) {
      try { m.removeUpdates(listener); } catch (Throwable ignored) {}
    }
  }

  private void askPermission() {
    if (Build.VERSION.SDK_INT >= 23 && !permAsked) {
      permAsked = true;
      try {
        act.requestPermissions(new String[] {
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION
        }, REQ_LOCATION);
      } catch (Throwable t) { err(1, "permission denied"); }
    } else {
      err(1, "permission denied");
    }
  }

  private static boolean newer(Location a, Location b) {
    try {
      return a.getElapsedRealtimeNanos() > b.getElapsedRealtimeNanos();
    } catch (Throwable e) {
      return a.getTime() > b.getTime();
    }
  }

  private void deliver(final Location l) {
    if (l == null) return;
    Location cur = last;
    if (cur != null) {
      boolean newer;
      try { newer = l.getElapsedRealtimeNanos() > cur.getElapsedRealtimeNanos(); }
      catch (Throwable e) { newer = l.getTime() > cur.getTime(); }
      // Fixes no newer than the one held are dropped, so cached or out-of-order updates never
      // replace a fresher position.
      if (!newer) return;
    }
    last = l;
    final String json = fixJson(l);
    ui.post(new Runnable() {
      @Override public void run() {
        // The && guard makes the push do nothing when the page hasn't defined the handler yet.
        try { pusher.push("window.__diyanGeoPush&&window.__diyanGeoPush(" + json + ")"); }
        catch (Throwable ignored) {}
      }
    });
  }

  private void err(final int code, final String msg) {
    ui.post(new Runnable() {
      @Override public void run() {
        try { pusher.push("window.__diyanGeoErr&&window.__diyanGeoErr(" + code + ",\"" + msg + "\")"); }
        catch (Throwable ignored) {}
      }
    });
  }

  private static String fixJson(final Location l) {
    // t is rebuilt from the fix's age on the monotonic clock: with now at 1,000,000 ms and a fix
    // 1,500 ms old, t is 998,500 and age is 1,500.
    final long nowMs = System.currentTimeMillis();
    long tMs = l.getTime();
    try {
      long ageNanos = SystemClock.elapsedRealtimeNanos() - l.getElapsedRealtimeNanos();
      tMs = nowMs - Math.max(0L, ageNanos / 1_000_000L);
    } catch (Throwable ignored) {}
    long ageMs = Math.max(0L, nowMs - tMs);

    StringBuilder sb = new StringBuilder(220).append('{');
    sb.append("\"lat\":").append(num(l.getLatitude()));
    sb.append(",\"lon\":").append(num(l.getLongitude()));
    // Missing accuracy is sent as -1, while missing altitude, speed and bearing are JSON null.
    sb.append(",\"acc\":").append(l.hasAccuracy() ? num(l.getAccuracy()) : "-1");
    sb.append(",\"alt\":").append(l.hasAltitude() ? num(l.getAltitude()) : "null");
    sb.append(",\"spd\":").append(l.hasSpeed() ? num(l.getSpeed()) : "null");
    sb.append(",\"brg\":").append(l.hasBearing() ? num(l.getBearing()) : "null");
    sb.append(",\"t\":").append(tMs);
    sb.append(",\"age\":").append(ageMs);
    sb.append(",\"prov\":\"").append(l.getProvider() == null ? "" : l.getProvider()).append('"');
    return sb.append('}').toString();
  }

  private static String num(double d) {
    if (Double.isNaN(d) || Double.isInfinite(d)) return "0";
    // Locale.US forces a dot as the decimal separator so the output stays valid JSON; non-finite
    // values are sent as 0.
    return String.format(Locale.US, "%.6f", d);
  }
}
