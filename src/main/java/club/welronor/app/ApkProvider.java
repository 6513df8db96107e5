package club.welronor.app;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class ApkProvider extends ContentProvider {

    public static final String AUTHORITY = "club.welronor.app.apk";
    private static final String MIME = "application/vnd.android.package-archive";

    /** downloads/ in app-private external storage */
    public static File dir(Context c) {
        File d = null;
        // A null result or any exception here falls through to the internal-storage directory on
        // the next line.
        try { d = c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS); } catch (Throwable ignored) {}
        if (d == null) d = new File(c.getFilesDir(), "updates"); // fallback: internal storage
        if (!d.exists()) d.mkdirs();
        return d;
    }

    public static Uri uriFor(Context c, File f) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .appendPath(f.getName())
                .build();
    }

    private File resolve(Uri uri) {
        if (uri == null) return null;
        String name = uri.getLastPathSegment();
        if (name == null) return null;
        // Reject path traversal / anything outside a single .apk filename
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.contains("..")) return null;
        // The check ignores case, so "App.APK" passes and keeps its original case for the file
        // lookup.
        if (!name.toLowerCase().endsWith(".apk")) return null;
        Context c = getContext();
        if (c == null) return null;
        return new File(dir(c), name);
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = resolve(uri);
        // A zero-byte file counts as missing, the same as an absent one.
        if (f == null || !f.exists() || f.length() <= 0) {
            throw new FileNotFoundException("apk not found: " + uri);
        }
        // The requested mode is ignored; the descriptor is always read-only.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) { return MIME; }

    @Override
    public Cursor query(Uri uri, String[] p, String s, String[] a, String so) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String s, String[] a) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
}
