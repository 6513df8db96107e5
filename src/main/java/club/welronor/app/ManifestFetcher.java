/*
 * Finds the latest release by trying the manifest URLs in order. fetch skips failed requests and
 * bodies that do not start with "{", parses each remaining body with that manifest's origin as the
 * base for relative APK links, and returns the first usable release, or null if none qualifies.
 */
package club.welronor.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ManifestFetcher {

    public static final String[] MANIFESTS = {
            "https://cdn-one.example/download/version.json",      // 主
            "https://portal.example/download/version.json",       // 备
            "https://cdn-two.example/download/version.json",      // 备
            "https://cdn-three.example/download/version.json"     // 备
    };

    private ManifestFetcher() {}

    public static AppRelease fetch(String currentVersionName) {
        for (String url : MANIFESTS) {
            String json = httpGet(url, currentVersionName);
            if (json == null) continue;
            json = json.trim();
            // Cheaply rejects non-JSON bodies such as an HTML page served with status 200.
            if (!json.startsWith("{")) continue;
            AppRelease r = AppRelease.parse(json, originOf(url));
            if (r.usable()) return r;
        }
        return null;
    }

    /**
     * Plain GET over HTTP/HTTPS with short connect+read timeouts. Returns the UTF-8 body on HTTP 200,
     * else null. Never throws.
     */
    public static String httpGet(String url, String currentVersionName) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            // HttpURLConnection follows redirects only within one protocol; an http to https hop
            // ends as a non-200 response.
            conn.setInstanceFollowRedirects(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", "XiaoHangApp/" + currentVersionName + " (Android)");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Accept", "application/json");
            int code = conn.getResponseCode();
            // Only 200 counts; any other code, including other 2xx codes, returns null.
            if (code != 200) return null;
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int n;
            int total = 0;
            while ((n = is.read(buf)) > 0) {
                bos.write(buf, 0, n);
                total += n;
                // The check runs after each write, so up to 65536 plus 2047 bytes can be kept, and
                // the cut-off text is still returned.
                if (total > 65536) break; // manifest is tiny; guard against runaway
            }
            is.close();
            return bos.toString("UTF-8");
        } catch (Throwable t) {
            return null;
        } finally {
            if (conn != null) {
                try { conn.disconnect(); } catch (Throwable ignored) {}
            }
        }
    }

    /** origin of this manifest URL ("https://host") */
    public static String originOf(String url) {
        try {
            URL u = new URL(url);
            // Any port or path is dropped. A malformed URL gives "", and AppRelease then leaves
            // relative links unchanged.
            return u.getProtocol() + "://" + u.getHost();
        } catch (Throwable ignored) {
            return "";
        }
    }
}
