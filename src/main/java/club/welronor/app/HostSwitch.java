/*
 * Rotates through a fixed list of portal URLs. next advances a shared static index and wraps back
 * to the first entry, reset returns to it, and any out-of-range index falls back to the first URL.
 */
package club.welronor.app;

public final class HostSwitch {

    private static int idx = 0;

    private static final String PRIMARY =
            "https://portal.example/?v=18";

    private static final String[] HOSTS = {
        PRIMARY,
        "https://portal-mirror.example/?v=18",
        "https://www.portal.example/?v=18",
    };

    public static int count() { return HOSTS.length; }

    public static String urlAt(int i) {
        if (i < 0 || i >= HOSTS.length) return HOSTS[0];
        return HOSTS[i];
    }

    public static String current() { return urlAt(idx); }

    public static String next() {
        idx = (idx + 1) % HOSTS.length;
        return urlAt(idx);
    }

    public static void reset() { idx = 0; }
}
