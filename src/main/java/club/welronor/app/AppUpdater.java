/*
 * In-app updater. check reads the release manifest off the main thread (ManifestFetcher) and
 * compares it with the installed package (AppRelease.isNewer); a newer release gets a dialog.
 * Updating downloads the APK into ApkProvider.dir, checks its size and md5, then hands it to the
 * system installer through ApkProvider's content URI. While the app may not install packages the
 * file stays pending and onResume installs it once allowed.
 */
package club.welronor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class AppUpdater {

  /**
   * MIME type the install intent declares along with the content URI, so the system routes it to
   * the package installer.
   */
  private static final String MIME = "application/vnd.android.package-archive";

  /**
   * Owning activity: it supplies the package info, runs the UI callbacks posted from worker
   * threads, and is the context for dialogs, toasts and intents.
   */
  private final Activity act;
  // 一次只查一次；对话框显示时不再弹第二个
  private boolean checking;
  /**
   * Last update dialog shown; check returns early while it is still showing, so repeated checks
   * never stack dialogs.
   */
  private AlertDialog dialog;
  // 校验通过、等待「安装未知应用」授权的安装包
  private File pending;

  public AppUpdater(Activity a) { act = a; }

  /** force=true：页面主动检查，没有新版也给提示；false：静默。 */
  public void check(final boolean force) {
    if (checking || (dialog != null && dialog.isShowing())) return;
    // Set here and cleared only in the UI-thread callback below, so a second check made before the
    // result arrives returns at once.
    checking = true;
    new Thread(new Runnable() { public void run() {
      // If the package lookup fails, these stay "" and 0 and are passed on as the installed
      // version.
      String name = "";
      int code = 0;
      try {
        PackageInfo pi = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
        name = pi.versionName; code = pi.versionCode;
      } catch (Throwable t) { }
      // A null result counts as a failed check: a forced check then toasts the failure text
      // instead of the up-to-date text.
      final AppRelease r = ManifestFetcher.fetch(name);
      final boolean newer = AppRelease.isNewer(r, code, name);
      act.runOnUiThread(new Runnable() { public void run() {
        checking = false;
        // A finishing activity gets neither dialog nor toast; checking is already cleared, so a
        // later check can still run.
        if (act.isFinishing()) return;
        if (newer) showDialog(r);
        else if (force) toast(r == null ? "检查更新失败，请稍后再试" : "已是最新版本");
      }});
    }}, "app-update-check").start();
  }

  /** 回前台：授权了「安装未知应用」就装挂起的包。 */
  public void onResume() {
    // Runs only when install earlier deferred a verified file for lack of the install permission.
    if (pending != null && canInstall()) {
      File f = pending;
      // Cleared before install so that install can store it again if the permission is still
      // missing.
      pending = null;
      install(f);
    }
  }

  private void showDialog(final AppRelease r) {
    StringBuilder msg = new StringBuilder();
    // Empty fields are left out, and trim drops the trailing newline; for example, a release with
    // only a size gives a single line with no blank tail.
    if (r.sizeText.length() > 0) msg.append("大小：").append(r.sizeText).append('\n');
    if (r.date.length() > 0) msg.append("日期：").append(r.date).append('\n');
    if (r.notes.length() > 0) msg.append('\n').append(r.notes);
    dialog = new AlertDialog.Builder(act)
        .setTitle("发现新版本 v" + r.version)
        .setMessage(msg.toString().trim())
        .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int w) { download(r); }
        })
        .setNegativeButton("以后再说", null)
        .show();
  }

  private void download(final AppRelease r) {
    // Non-cancelable 0–100 progress dialog; fetch posts percentages to it and the UI callback
    // below dismisses it.
    final ProgressDialog pd = new ProgressDialog(act);
    pd.setTitle("正在下载 v" + r.version);
    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    pd.setMax(100);
    pd.setCancelable(false);
    pd.show();
    new Thread(new Runnable() { public void run() {
      // The name depends only on the version, so a retry of the same release overwrites the
      // earlier file.
      final File f = new File(ApkProvider.dir(act), "update-" + r.version + ".apk");
      String err = null;
      try {
        fetch(r.apkUrl, f, pd, r.size);
        // Size is checked only when the manifest gives one above zero, and md5 only when it is
        // non-empty; md5 returns lower-case hex, hence the case-insensitive compare.
        if (r.size > 0 && f.length() != r.size) err = "安装包大小不对，已删除，请重试";
        else if (r.md5.length() > 0 && !r.md5.equalsIgnoreCase(md5(f))) err = "安装包校验失败，已删除，请重试";
      } catch (Throwable t) {
        // Any failure ends here, including the exception fetch throws on a non-200 response.
        err = "下载失败，请检查网络后重试";
      }
      // Every failed file is deleted, so only a download that passed both checks reaches install.
      if (err != null) f.delete();
      final String fail = err;
      act.runOnUiThread(new Runnable() { public void run() {
        // Dismiss may throw once the activity's window is gone; the result is reported either way.
        try { pd.dismiss(); } catch (Throwable t) { }
        if (fail != null) toast(fail);
        else install(f);
      }});
    }}, "app-update-download").start();
  }

  private void fetch(String url, File f, final ProgressDialog pd, long size) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    try {
      // 10 s to connect and 20 s for each read; a timeout surfaces as an exception, which download
      // catches.
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(20000);
      conn.setInstanceFollowRedirects(true);
      if (conn.getResponseCode() != 200) throw new Exception("http " + conn.getResponseCode());
      // The manifest size wins. Otherwise getContentLength is used, which is -1 when the server
      // sends no length; total then stays at or below zero and the bar never moves.
      final long total = size > 0 ? size : conn.getContentLength();
      InputStream is = conn.getInputStream();
      FileOutputStream os = new FileOutputStream(f);
      try {
        byte[] buf = new byte[8192];
        long got = 0;
        int n;
        while ((n = is.read(buf)) > 0) {
          os.write(buf, 0, n);
          got += n;
          if (total > 0) {
            // Long arithmetic keeps got*100 from overflowing. For example, 4096 of 8192 bytes
            // gives 50, and min caps the value at 100 if more arrives than expected.
            final int pct = (int) Math.min(100, got * 100 / total);
            act.runOnUiThread(new Runnable() { public void run() { pd.setProgress(pct); } });
          }
        }
      } finally {
        // Both streams close in finally, so a failed write does not leave the output file open
        // before download deletes it.
        os.close();
        is.close();
      }
    } finally {
      // Runs even when the response-code check throws.
      conn.disconnect();
    }
  }

  private static String md5(File f) throws Exception {
    MessageDigest md = MessageDigest.getInstance("MD5");
    InputStream is = new FileInputStream(f);
    try {
      byte[] buf = new byte[8192];
      int n;
      while ((n = is.read(buf)) > 0) md.update(buf, 0, n);
    } finally {
      is.close();
    }
    StringBuilder sb = new StringBuilder();
    // %02x keeps two digits per byte, so 0x0a gives "0a" and -1 gives "ff", for 32 characters in
    // all.
    for (byte b : md.digest()) sb.append(String.format("%02x", b));
    return sb.toString();
  }

  private boolean canInstall() {
    // Below API 26 there is no per-app install permission, so installing is always allowed.
    return Build.VERSION.SDK_INT < 26 || act.getPackageManager().canRequestPackageInstalls();
  }

  private void install(File f) {
    // 8.0+ 未授权安装未知应用：先去设置页，回来 onResume 再装
    if (!canInstall()) {
      // Kept for onResume, which installs the file once the user has granted the permission and
      // returned.
      pending = f;
      toast("请允许安装未知应用，返回后自动安装");
      try {
        // Opens this package's unknown-apps settings page; if that cannot start, the file stays
        // pending and the toast is all the user sees.
        act.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + act.getPackageName())));
      } catch (Throwable t) { }
      return;
    }
    try {
      Intent it = new Intent(Intent.ACTION_VIEW);
      // The file goes out as a content URI from ApkProvider with a read grant, so the installer
      // can open it without access to the file path.
      it.setDataAndType(ApkProvider.uriFor(act, f), MIME);
      it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
      act.startActivity(it);
    } catch (Throwable t) {
      // Covers both the case where no installer activity resolves the intent and a failure while
      // building the URI.
      toast("打不开安装程序");
    }
  }

  private void toast(String s) { Toast.makeText(act, s, Toast.LENGTH_SHORT).show(); }
}
