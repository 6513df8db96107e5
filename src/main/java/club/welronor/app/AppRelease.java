package club.welronor.app;

import java.util.Locale;
import java.util.Map;

public class AppRelease {

    public String version = "";      // "1.5.0"
    public int versionCode = 0;      // integer
    public String apkUrl = "";       // absolute http(s)
    public long size = 0;
    public String sizeText = "";
    public String md5 = "";
    public String date = "";
    public String notes = "";

    /** Build from a manifest JSON string. baseUrl = origin used to absolutize relative url/apkUrl. */
    public static AppRelease parse(String json) {
        return parse(json, null);
    }

    public static AppRelease parse(String json, String baseUrl) {
        AppRelease r = new AppRelease();
        Map<String, String> m = MiniJson.parseObject(json);
        r.version = str(m.get("version")).replaceFirst("^[vV]", "");
        r.versionCode = num(m.get("versionCode"), 0);
        r.size = num(m.get("size"), 0);
        r.sizeText = str(m.get("sizeText"));
        r.md5 = str(m.get("md5"));
        r.date = str(m.get("date"));
        r.notes = str(m.get("notes"));
        // Prefer explicit apkUrl, fall back to a generic "url" (both resolve the same way).
        String apk = str(m.get("apkUrl"));
        if (apk.length() == 0) {
            apk = str(m.get("url"));
        }
        r.apkUrl = absolutize(apk, baseUrl);
        if (r.versionCode <= 0 && r.version.length() > 0) {
            r.versionCode = fromVersionName(r.version);
        }
        if (r.sizeText.length() == 0 && r.size > 0) {
            r.sizeText = humanSize(r.size);
        }
        return r;
    }

    public boolean usable() {
        return versionCode > 0 && apkUrl != null && (apkUrl.startsWith("https://") || apkUrl.startsWith("http://"));
    }

    /**
     * Is {@code latest} strictly newer than the installed build? Compares versionCode when both sides
     * have a real one (0 < code < 100000); otherwise falls back to a semantic comparison of the
     * version names. On equal versions this returns false.
     */
    public static boolean isNewer(AppRelease latest, int currentVersionCode, String currentVersionName) {
        if (latest == null) {
            return false;
        }
        int cur = currentVersionCode;
        int lat = latest.versionCode;
        boolean haveBoth = (lat > 0 && lat < 100000) && (cur > 0 && cur < 100000);
        if (haveBoth) {
            return lat > cur;
        }
        return fromVersionName(latest.version) > fromVersionName(currentVersionName);
    }

    /**
     * 1.5.0 -> 1050000. Formula: (major*1000000) + (minor*10000) + (patch*100) + hotfix.
     * Accepts fewer parts ("1.5" -> 1050000). Pre-release suffix ("-beta.1") is ignored.
     */
    public static int fromVersionName(String name) {
        if (name == null) return 0;
        String v = name.trim().replaceFirst("^[vV]", "");
        int dash = v.indexOf('-');
        if (dash > 0) v = v.substring(0, dash);
        String[] parts = v.split("\\.");
        int[] nums = new int[]{0, 0, 0, 0};
        for (int i = 0; i < parts.length && i < 4; i++) {
            nums[i] = num(parts[i], 0);
        }
        return nums[0] * 1000000 + nums[1] * 10000 + nums[2] * 100 + nums[3];
    }

    public static String humanSize(long bytes) {
        if (bytes <= 0) return "";
        if (bytes >= 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
        }
        return Math.round(bytes / 1024.0) + " KB";
    }

    private static String absolutize(String u, String baseUrl) {
        if (u == null) return "";
        u = u.trim();
        if (u.startsWith("http://") || u.startsWith("https://")) return u;
        if (u.length() == 0) return "";
        if (baseUrl == null || baseUrl.length() == 0) return u;
        String b = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        if (u.startsWith("/")) return b + u;
        return b + "/" + u; // bare filename / relative path -> under baseUrl
    }

    private static String str(String s) { return s == null ? "" : s.trim(); }

    private static int num(String s, int def) {
        if (s == null) return def;
        try { return (int) Double.parseDouble(s.trim()); } catch (Throwable t) { return def; }
    }
}
