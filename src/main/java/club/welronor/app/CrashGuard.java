/*
 * Detects launches that did not finish and records crashes. begin must run first: it captures the
 * application context, turns on safe mode if the previous launch left its flag file behind,
 * creates that flag, and installs a default uncaught-exception handler that saves a report and
 * then defers to the earlier handler. stable deletes the flag, so a process that dies before
 * calling it makes the next launch a safe boot. save writes the report to internal and external
 * app storage and to the log; fatal also shows it on screen.
 */
package club.welronor.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class CrashGuard {

    public static final String CRASH_FILE = "crash.txt";
    private static final String FLAG = "boot.flag";
    private static final String LOG_TAG = "DYS";

    private static boolean safeMode = false;
    private static boolean installed = false;
    /**
     * Set by the first begin that gets a non-null context and never replaced. Until then, stable
     * fails silently and save only writes to the log.
     */
    private static Context ctx;

    private CrashGuard() {}

    /** Marks boot dirty, sets safe mode, installs handlers. */
    public static synchronized void begin(Context context) {
        try {
            if (context != null && ctx == null) {
                ctx = context.getApplicationContext();
                // Falls back to the passed context if getApplicationContext returns null.
                if (ctx == null) ctx = context;
            }
        } catch (Throwable ignored) {}

        // Mark this boot dirty. If the previous boot never reached stable(), this boot is a safe boot.
        try {
            File flag = new File(ctx.getFilesDir(), FLAG);
            // The flag exists only if an earlier begin ran and stable did not. For example, a
            // crash before stable leaves the flag, so the next launch gets safeMode true and keeps
            // the existing flag.
            safeMode = flag.exists();
            if (!safeMode) flag.createNewFile();
        } catch (Throwable ignored) {}

        install();
        if (safeMode) {
            Log.w(LOG_TAG, "safe mode on (previous launch did not finish)");
        }
    }

    public static boolean isSafeMode() { return safeMode; }

    /** Clears the dirty flag, so the next launch is not a safe boot. */
    public static void stable() {
        // If the delete fails, the flag stays and the next launch still starts in safe mode.
        try { new File(ctx.getFilesDir(), FLAG).delete(); } catch (Throwable ignored) {}
    }

    private static synchronized void install() {
        // Prevents wrapping the handler twice, which would chain it to itself and save every crash
        // twice.
        if (installed) return;
        installed = true;
        try {
            final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread t, Throwable e) {
                    CrashGuard.save(e);
                    // Passing the crash on after saving keeps the earlier handler's behaviour,
                    // such as ending the process.
                    if (prev != null) prev.uncaughtException(t, e);
                }
            });
        } catch (Throwable ignored) {}
    }

    /** Save the crash and show its text on-screen (if possible). */
    public static void fatal(Activity a, Throwable e) {
        save(e);
        if (a == null) return;
        try {
            String trace = head(e) + "\n\n" + stack(e);
            // A fixed heading, then the root-cause line, then the full trace.
            String msg = "\u542f\u52a8\u5931\u8d25\n\n" + trace;
            TextView tv = new TextView(a);
            tv.setText(msg);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(12f);
            tv.setBackgroundColor(Color.parseColor("#12081C"));
            tv.setPadding(36, 96, 36, 36);
            tv.setTextIsSelectable(true);
            ScrollView sv = new ScrollView(a);
            sv.setBackgroundColor(Color.parseColor("#12081C"));
            sv.addView(tv);
            // Replaces the activity's whole content view with the scrollable, selectable report.
            a.setContentView(sv);
        } catch (Throwable ignored) {}
    }

    public static void destroyQuietly(WebView w) {
        if (w == null) return;
        try { w.destroy(); } catch (Throwable ignored) {}
    }

    public static void save(Throwable e) {
        String msg = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                + "  v1.7.0\n\n" + head(e) + "\n\n" + stack(e) + "\n";
        if (ctx != null) {
            // Each destination has its own try, so a failure in one does not stop the other write
            // or the log call.
            try { writeTo(new File(ctx.getFilesDir(), CRASH_FILE), msg); } catch (Throwable ignored) {}
            try {
                File ext = ctx.getExternalFilesDir(null);
                if (ext != null) writeTo(new File(ext, CRASH_FILE), msg);
            } catch (Throwable ignored) {}
        }
        Log.e(LOG_TAG, msg);
    }

    private static void writeTo(File f, String msg) {
        FileOutputStream fos = null;
        try {
            File parent = f.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            // Append is off, so each save overwrites the file and only the latest report is kept.
            fos = new FileOutputStream(f, false);
            fos.write(msg.getBytes("UTF-8"));
            fos.flush();
        } catch (Throwable ignored) {
        } finally {
            try { if (fos != null) fos.close(); } catch (Throwable ignored) {}
        }
    }

    private static String head(Throwable e) {
        if (e == null) return "unknown";
        Throwable c = e;
        int guard = 0;
        // Walks toward the deepest cause, stopping at a self-cause or after 7 steps, which bounds
        // longer cycles. For A caused by B caused by C, the head reports C.
        while (c.getCause() != null && c.getCause() != c && guard++ < 7) {
            c = c.getCause();
        }
        String msg = c.getMessage();
        return c.getClass().getName() + (msg == null ? "" : ": " + msg);
    }

    private static String stack(Throwable e) {
        if (e == null) return "";
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        try {
            // The printed trace includes the "Caused by" chain, so the report keeps every level
            // even though head shows only the deepest.
            e.printStackTrace(pw);
            pw.flush();
        } catch (Throwable ignored) {}
        return sw.toString();
    }
}
