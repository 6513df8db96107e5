/*
 * Runs the updater end to end against a MockWebServer that serves a manifest, an HTML page and a
 * 30000-byte random APK, with every ManifestFetcher.MANIFESTS entry pointed at that server. setUp
 * resets HostSwitch and CrashGuard's static ctx, builds a default manifest with versionCode 8 and
 * the APK's real size and MD5, and allows package installs. Tests change the manifest field or the
 * install permission before start() builds MainActivity. Helpers then poll with await, idling the
 * main looper between tries, until a dialog, a started intent or a toast appears. The remaining
 * tests call ManifestFetcher, AppRelease and ApkProvider directly.
 */
package club.welronor.app;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15 and 16: the updater against a manifest and APK served on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "club.welronor.app")
public class UpdaterTest {

  private final MockWebServer server = new MockWebServer();
  private final byte[] apk = new byte[30000];
  /**
   * Volatile because the dispatcher reads it on MockWebServer's threads while tests reassign it.
   */
  private volatile String manifest;
  private ActivityController<MainActivity> ctl;
  private MainActivity act;

  @Before public void setUp() throws Exception {
    HostSwitch.reset();
    // Cleared so each test starts with this static field null.
    ReflectionHelpers.setStaticField(CrashGuard.class, "ctx", null);
    // A fixed seed gives the same APK bytes, and so the same MD5, on every run.
    new Random(7).nextBytes(apk);
    server.setDispatcher(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest r) {
        // Any other path gets a 404, which is how "/gone" fails.
        if (r.getPath().equals("/version.json")) return new MockResponse().setBody(manifest);
        if (r.getPath().equals("/html")) return new MockResponse().setBody("<html>busy</html>");
        if (r.getPath().equals("/app.apk")) return new MockResponse().setBody(new Buffer().write(apk));
        return new MockResponse().setResponseCode(404);
      }
    });
    server.start();
    // The default release is versionCode 8 with the true size and digest, so the download passes
    // both checks.
    manifest = release(8, apk.length, md5(apk));
    Arrays.fill(ManifestFetcher.MANIFESTS, server.url("/version.json").toString());
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
  }

  @After public void tearDown() throws Exception { server.shutdown(); }

  private String release(int code, long size, String md5) {
    return "{\"version\":\"v1.2.0\",\"versionCode\":" + code + ",\"apkUrl\":\"" + server.url("/app.apk")
        + "\",\"size\":" + size + ",\"md5\":\"" + md5 + "\",\"date\":\"2026-12-01\",\"notes\":\"修复测速\"}";
  }

  static String md5(byte[] b) throws Exception {
    StringBuilder sb = new StringBuilder();
    // "%02x" gives two lowercase hex digits per byte, so the 16-byte digest becomes 32 characters,
    // the same form as the fake digest used in the mismatch test.
    for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x));
    return sb.toString();
  }

  /** Runs the main looper until the background work has answered. */
  static <T> T await(Callable<T> c) throws Exception {
    // Up to 500 tries with 10 ms sleeps between them, roughly five seconds plus idle time.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      T v = c.call();
      // Both null and Boolean.FALSE mean "not yet", so a Callable<Boolean> can wait for a plain
      // condition.
      if (v != null && !Boolean.FALSE.equals(v)) return v;
      Thread.sleep(10);
    }
    // fail throws, so the return below is never reached.
    fail("timed out");
    return null;
  }

  private AlertDialog dialogShown() throws Exception {
    return await(new Callable<AlertDialog>() { public AlertDialog call() {
      AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
      // Only a showing dialog whose title has the new-version prefix counts, so other dialogs keep
      // the loop polling.
      return d != null && d.isShowing() && shadowOf(d).getTitle().toString().startsWith("发现新版本") ? d : null;
    }});
  }

  private Intent nextStarted() throws Exception {
    // Robolectric's getNextStartedActivity takes the intent off its queue, so each call yields a
    // newer start.
    return await(new Callable<Intent>() { public Intent call() { return shadowOf(act).getNextStartedActivity(); } });
  }

  private String toast() throws Exception {
    return await(new Callable<String>() { public String call() { return ShadowToast.getTextOfLatestToast(); } });
  }

  private void start() {
    // No test calls the updater before its first dialog, so the check is expected to begin from
    // this launch alone.
    ctl = Robolectric.buildActivity(MainActivity.class).setup();
    act = ctl.get();
  }

  @Test public void newerReleaseDownloadsCheckedApkAndHandsItToTheInstaller() throws Exception {
    start();
    AlertDialog d = dialogShown();
    assertEquals("发现新版本 v1.2.0", shadowOf(d).getTitle().toString());
    // 30000 bytes shows as 29 KB (30000 / 1024 ≈ 29.3).
    assertEquals("大小：29 KB\n日期：2026-12-01\n\n修复测速", shadowOf(d).getMessage().toString());
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Intent it = nextStarted();
    assertEquals(Intent.ACTION_VIEW, it.getAction());
    assertEquals("application/vnd.android.package-archive", it.getType());
    // The file name uses the version without its leading "v".
    assertEquals(Uri.parse("content://club.welronor.app.apk/update-1.2.0.apk"), it.getData());
    assertTrue((it.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // job 16: the installer reads the file back through ApkProvider
    try (InputStream in = act.getContentResolver().openInputStream(it.getData())) {
      // The bytes read through the content URI must equal the served APK exactly.
      assertArrayEquals(apk, readAll(in));
    }
  }

  @Test public void notNewerForcedSaysSoSilentSaysNothing() throws Exception {
    // Code 7 is not newer than the installed app, so the automatic check stays silent.
    manifest = release(7, apk.length, md5(apk));
    start();
    MainActivity.Bridge app = (MainActivity.Bridge) shadowOf(BmsActivityTest.findWeb(act.getWindow().getDecorView()))
        .getJavascriptInterface("XiaoHangApp");
    // Waits until the automatic check has reached the server, then sleeps and idles so any reply
    // would have been shown before the null checks.
    await(new Callable<Boolean>() { public Boolean call() { return server.getRequestCount() > 0; } });
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(ShadowToast.getTextOfLatestToast());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    // This bridge call is the forced check, which must report "up to date" in a toast.
    app.checkUpdate();
    assertEquals("已是最新版本", toast());
    // no manifest can be read
    ShadowToast.reset();
    // Every manifest URL now gets a 404, so the forced check must report failure.
    Arrays.fill(ManifestFetcher.MANIFESTS, server.url("/gone").toString());
    app.checkUpdate();
    assertEquals("检查更新失败，请稍后再试", toast());
  }

  @Test public void wrongSizeOrMd5InstallsNothing() throws Exception {
    // Correct size with a wrong digest must delete the download.
    manifest = release(8, apk.length, "0123456789abcdef0123456789abcdef");
    start();
    dialogShown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertEquals("安装包校验失败，已删除，请重试", toast());
    File f = new File(ApkProvider.dir(act), "update-1.2.0.apk");
    assertFalse(f.exists());

    ShadowToast.reset();
    ShadowAlertDialog.reset();
    // The size is off by one and the MD5 is empty, and the size message must still appear.
    manifest = release(8, apk.length + 1, "");
    act.updater.check(true);
    dialogShown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertEquals("安装包大小不对，已删除，请重试", toast());
    assertFalse(f.exists());
    // Neither failed download may start an install intent.
    assertNull(shadowOf(act).getNextStartedActivity());
  }

  @Test public void installNotAllowedOpensSettingsThenResumeInstalls() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
    start();
    dialogShown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Intent it = nextStarted();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, it.getAction());
    assertEquals(Uri.parse("package:club.welronor.app"), it.getData());
    // A resume while installs are still refused starts nothing.
    ctl.pause().resume();
    assertNull(shadowOf(act).getNextStartedActivity());

    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    // Once installs are allowed, the next resume hands the saved APK to the installer.
    ctl.pause().resume();
    it = shadowOf(act).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, it.getAction());
    assertEquals("update-1.2.0.apk", it.getData().getLastPathSegment());
  }

  @Test public void fetcherMovesOnPastFailingAndNonJsonManifests() throws Exception {
    String[] urls = {server.url("/gone").toString(), server.url("/html").toString(), server.url("/version.json").toString()};
    // Only the first three entries are replaced: a 404, then HTML that isn't JSON, then the real
    // manifest, which the fetcher must reach.
    System.arraycopy(urls, 0, ManifestFetcher.MANIFESTS, 0, 3);
    AppRelease r = ManifestFetcher.fetch("1.1.0");
    assertEquals(8, r.versionCode);
    // The leading "v" of "v1.2.0" is stripped from the version.
    assertEquals("1.2.0", r.version);
    assertEquals(server.url("/app.apk").toString(), r.apkUrl);
    // takeRequest returns requests in arrival order, confirming that both failing URLs were tried
    // first.
    assertEquals("/gone", server.takeRequest().getPath());
    assertEquals("/html", server.takeRequest().getPath());
    // The version passed to fetch ends up in the User-Agent header.
    assertEquals("XiaoHangApp/1.1.0 (Android)", server.takeRequest().getHeader("User-Agent"));
  }

  @Test public void releaseVersionRules() {
    // Without a versionCode, "v1.2" yields 1020000. The relative url is resolved against the base,
    // and 3145728 bytes (3 × 1024 × 1024) becomes "3.0 MB".
    AppRelease r = AppRelease.parse("{\"version\":\"v1.2\",\"url\":\"/d/app.apk\",\"size\":3145728}", "https://cdn.example");
    assertEquals(1020000, r.versionCode);
    assertEquals("https://cdn.example/d/app.apk", r.apkUrl);
    assertEquals("3.0 MB", r.sizeText);
    assertTrue(r.usable());
    // A base ending in "/" plus "app.apk" must join with a single slash.
    assertEquals("https://cdn.example/app.apk", AppRelease.parse("{\"versionCode\":9,\"url\":\"app.apk\"}", "https://cdn.example/").apkUrl);
    // Without a base, a relative url leaves the release unusable.
    assertFalse(AppRelease.parse("{\"versionCode\":9,\"url\":\"app.apk\"}").usable());
    // both codes real: codes decide; otherwise the names do
    r.versionCode = 8;
    // Code 8 against installed 7 is newer even though the installed name "9.0.0" is higher.
    assertTrue(AppRelease.isNewer(r, 7, "9.0.0"));
    assertFalse(AppRelease.isNewer(r, 8, "1.0.0"));
    r.versionCode = 0;
    // With code 0 the names decide: "1.2.0" is newer than "1.1.9" but not newer than
    // "1.2.0-beta.1".
    assertTrue(AppRelease.isNewer(r, 7, "1.1.9"));
    assertFalse(AppRelease.isNewer(r, 7, "1.2.0-beta.1"));
    // A null release is never newer.
    assertFalse(AppRelease.isNewer(null, 7, "1.1.0"));
  }

  @Test public void apkProviderServesApkFilesOnly() throws Exception {
    File dir = ApkProvider.dir(RuntimeEnvironment.getApplication());
    try (FileOutputStream o = new FileOutputStream(new File(dir, "a.apk"))) { o.write(apk); }
    try (FileOutputStream o = new FileOutputStream(new File(dir, "a.txt"))) { o.write(apk); }
    ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    Uri ok = ApkProvider.uriFor(RuntimeEnvironment.getApplication(), new File(dir, "a.apk"));
    try (InputStream in = cr.openInputStream(ok)) { assertArrayEquals(apk, readAll(in)); }
    assertEquals("application/vnd.android.package-archive", cr.getType(ok));
    // A non-APK name, an encoded parent path and a missing file must each raise
    // FileNotFoundException.
    for (String bad : new String[]{"a.txt", "..%2Fa.apk", "missing.apk"}) {
      try {
        cr.openInputStream(Uri.parse("content://club.welronor.app.apk/" + bad)).close();
        fail(bad);
      } catch (FileNotFoundException expected) { }
    }
  }

  static byte[] readAll(InputStream in) throws Exception {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] b = new byte[8192];
    // Stops when read returns 0 or -1.
    for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
    return out.toByteArray();
  }
}
