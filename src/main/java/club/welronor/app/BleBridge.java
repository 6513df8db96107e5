/*
 * Bridges a WebView page to one BLE peripheral. Page script calls the @JavascriptInterface
 * methods, which hop onto the main thread to scan, connect or queue frames; results go back by
 * evaluating global page functions such as __bleState, __bleScanBatch and __bleFrame. Scan hits
 * are kept per address and the whole list is pushed at most once per 240 ms window. Connecting
 * discovers the FFE0 service, picks write and notify characteristics, enables notifications and
 * asks for a larger MTU before reporting ready. Outgoing hex frames are queued and written one at
 * a time in MTU-sized pieces, while incoming notification bytes pass through FrameParser, which
 * rebuilds CRC-checked frames and returns them as hex.
 */
package club.welronor.app;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 原生蓝牙桥，供 WebView 页面调用。
 *
 * 分包：BLE 普通连接下默认 ATT MTU 只有 23，有效负载 20 字节，长帧必须分包发、
 * 收端重组。按实际协商到的 MTU 切包，用队列串行发送，包与包之间留 WRITE_GAP_MS。
 *
 * 扫描：无 UUID 过滤、LOW_LATENCY、~240ms 去抖、20s 超时。
 * 默认只列名字以 ANT 开头的板子，开关 antOnly 可放开看全部。
 */
public class BleBridge {

    private static final int MTU_TARGET = 185;      // 想谈到的 MTU（包含 3 字节 ATT 头）
    /**
     * Debounce window for scan pushes: hits arriving within it are sent together in one
     * __bleScanBatch call.
     */
    private static final int SCAN_PUSH_MS = 240;
    /**
     * After this long doScan's timeout runnable calls doStopScan, unless the scan was stopped or
     * restarted first.
     */
    private static final int SCAN_TIMEOUT_MS = 20000;
    private static final int WRITE_GAP_MS = 8;      // 两包之间留一点空，给从机消化

    /**
     * Service looked up after discovery; a peripheral without it ends in the "error" state.
     */
    private static final UUID SVC =
            UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CH_DEFAULT =
            UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it turns on notifications from the peripheral.
     */
    private static final UUID CCCD =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Activity act;
    private final WebView web;
    /**
     * Main-looper handler; scan pushes, retries, write pacing and every page callback are posted
     * through it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;

    // —— 连接状态 ——
    private BluetoothGatt gatt;
    /**
     * Set together with notifyChar only once both are found; pump and writePiece treat a null
     * writeChar as "not connected".
     */
    private BluetoothGattCharacteristic writeChar;
    private BluetoothGattCharacteristic notifyChar;
    /**
     * ATT MTU last reported by onMtuChanged, reset to 20 on each connect and in closeAll;
     * writeFrame subtracts 10 from it to size pieces.
     */
    private volatile int mtu = 20;
    /**
     * link is the state string sent to the page ("idle", "scanning", "connecting", "ready",
     * "error"); markReady and doStopScan read it to avoid overwriting another state.
     */
    private volatile String link = "idle", devName = "", devAddr = "",
                            channel = "";

    // —— 扫描 ——
    private BluetoothLeScanner scanner;
    /**
     * True only between a successful startScan and doStopScan; doScan returns early while it is
     * set, so a second scan never starts over the first.
     */
    private boolean scanning = false;
    private final FrameParser parser = new FrameParser();

    /**
     * The three maps share the device address as key; insertion order keeps the first-seen order
     * in pushes, and a repeat hit updates name and RSSI in place.
     */
    private final Map<String, BluetoothDevice> seenDev = new LinkedHashMap<>();
    private final Map<String, String> seenName = new LinkedHashMap<>();
    private final Map<String, Integer> seenRssi = new LinkedHashMap<>();
    /**
     * Keeps at most one delayed pushScan pending at a time.
     */
    private boolean pushScheduled = false;
    private long scanStartAt = 0L;
    /**
     * Pending 20 s stop runnable, kept so a restart or manual stop can cancel it.
     */
    private Runnable scanTimeout;

    // —— 连接重试 ——
    private int retryCount = 0;

    /**
     * 扫描过滤：默认只列 ANT 板。
     *
     * 判据是「设备名以 ANT 开头忽略大小写」，不限死全大写。
     */
    private volatile boolean antOnly = true;

    /**
     * Every scan hit, single or batched, goes through onOne; a scan failure clears the flag so a
     * later startScan can try again.
     */
    private final ScanCallback scanCb = new ScanCallback() {
        @Override public void onScanResult(int callbackType, ScanResult r) { onOne(r); }
        @Override public void onBatchScanResults(List<ScanResult> rs) {
            if (rs == null) return;
            for (ScanResult r : rs) onOne(r);
        }
        @Override public void onScanFailed(int errorCode) {
            scanning = false;
            setLink("error", "扫描被系统拒绝（code " + errorCode + "）");
        }
    };

    // —— 发送队列 ——
    private final ArrayDeque<byte[]> tx = new ArrayDeque<>();
    /**
     * True while a frame's pieces are being written, so pump starts only one frame at a time.
     */
    private boolean txBusy = false;

    /**
     * Each callback first compares g with the current gatt, so events from a handle already
     * dropped by closeAll or a newer connect are ignored.
     */
    private final BluetoothGattCallback cb = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // A stale handle that still reports state changes is closed here so it does not keep a
            // connection open.
            if (g != gatt) { try { g.close(); } catch (Exception ignored) {} return; }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setLink("connecting", "已连接，正在找服务…");
                try { g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH); }
                catch (Exception ignored) {}
                // Discovery result arrives in onServicesDiscovered; the link stays "connecting"
                // until then.
                try { g.discoverServices(); }
                catch (Exception e) { setLink("error", "服务发现失败"); }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // 连接过程中异常断开时自动重试一次
                String prevState = link;
                // State and address are read before closeAll tears the connection down; the retry
                // decision below uses these copies.
                String prevAddr = devAddr;
                closeAll();
                // Retry only once per user connect: retryCount is reset in connect() but not in
                // doConnect, so the delayed doConnect call below cannot retry again. A clean
                // GATT_SUCCESS disconnect, or one after reaching "ready", goes straight to "idle".
                if ("connecting".equals(prevState) && status != BluetoothGatt.GATT_SUCCESS && retryCount < 1
                        && prevAddr != null && prevAddr.length() >= 11) {
                    retryCount++;
                    setLink("connecting", "重新连接…");
                    ui.postDelayed(new Runnable() { @Override public void run() { doConnect(prevAddr); } }, 450);
                    return;
                }
                setLink("idle", status == BluetoothGatt.GATT_SUCCESS ? "设备已断开" : ("连接断开（" + status + "）"));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g != gatt) return;
            if (status != BluetoothGatt.GATT_SUCCESS) { setLink("error", "服务发现失败（" + status + "）"); return; }
            // Only this one service is searched; characteristics in other services are never used.
            BluetoothGattService svc = g.getService(SVC);
            if (svc == null) { setLink("error", "这台设备不是 ANT 保护板（没有 FFE0 服务）"); return; }

            BluetoothGattCharacteristic wc = svc.getCharacteristic(CH_DEFAULT);
            BluetoothGattCharacteristic nc;
            // The preferred case is FFE1 able to both write and notify, used as one two-way
            // channel.
            if (wc != null && isWrite(wc) && isNotify(wc)) {
                nc = wc; channel = "FFE1";
            } else {
                // 非标准 FFE1：取任一 notify 与 write 特征
                List<BluetoothGattCharacteristic> notifies = new ArrayList<>();
                List<BluetoothGattCharacteristic> writes = new ArrayList<>();
                for (BluetoothGattCharacteristic c : svc.getCharacteristics()) {
                    if (isNotify(c)) notifies.add(c);
                    if (isWrite(c)) writes.add(c);
                }
                // The first write-capable and the first notify-capable characteristic in the
                // service's order are taken; with no notify one, the write characteristic doubles
                // as the receive side, and nc is null only when wc is.
                wc = writes.isEmpty() ? null : writes.get(0);
                nc = notifies.isEmpty() ? wc : notifies.get(0);
                if (nc != null) channel = shortUuid(nc.getUuid());
            }
            if (wc == null || nc == null) {
                setLink("error", "FFE0 下没有可用的收发特征");
                return;
            }
            // From here on pump may write, even before the link is marked ready.
            writeChar = wc; notifyChar = nc;

            // Records whether a descriptor write was issued; if one was, onDescriptorWrite is
            // expected to mark the link ready.
            boolean cccdOk = false;
            try {
                // The local enable routes notifications to onCharacteristicChanged, but the
                // peripheral only sends them once its CCCD is written.
                g.setCharacteristicNotification(nc, true);
                BluetoothGattDescriptor d = nc.getDescriptor(CCCD);
                if (d != null) {
                    if (Build.VERSION.SDK_INT >= 33) {
                        g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else {
                        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        g.writeDescriptor(d);
                    }
                    cccdOk = true;
                }
            } catch (Exception e) {
                setLink("error", "订阅通知失败：" + e.getMessage());
                return;
            }
            // MTU request goes out after the descriptor write; the result lands in onMtuChanged
            // and affects only frames written after it.
            try { g.requestMtu(MTU_TARGET); } catch (Exception ignored) {}
            // Without a CCCD no descriptor callback will come, so the link is marked ready right
            // away.
            if (!cccdOk) markReady();
            // Fallback in case the descriptor callback never comes; markReady ignores repeat calls
            // once the link is "ready".
            ui.postDelayed(new Runnable() { @Override public void run() { markReady(); } }, 400);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (g != gatt) return;
            markReady();
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int m, int status) {
            if (g != gatt) return;
            // A failed or zero result leaves the previous MTU, so piece size stays at its earlier
            // value.
            if (status == BluetoothGatt.GATT_SUCCESS && m > 0) mtu = m;
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            if (g != gatt) return;
            // Older callback form; on Android 13+ the overload below delivers the value directly.
            byte[] v = c.getValue();
            if (v != null) feed(v);
        }

        @Override // Android 13+
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) {
            if (g != gatt) return;
            if (v != null) feed(v);
        }
    };

    /**
     * adapter stays null on hardware without Bluetooth; every entry point checks it before use.
     */
    public BleBridge(Activity act, WebView web) {
        this.act = act;
        this.web = web;
        BluetoothManager bm = (BluetoothManager) act.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = bm == null ? null : bm.getAdapter();
    }

    // ===== JS 可调：查询与控制 =====

    /** 本机到底有没有蓝牙硬件。没有就别让页面装模作样去扫。 */
    @JavascriptInterface public String supported() {
        return (adapter != null) ? "1" : "0";
    }

    @JavascriptInterface public boolean hasPermission() {
        // Runtime permissions exist from API 23; API 23–30 scanning needs fine location, and API
        // 31+ needs both BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
        if (Build.VERSION.SDK_INT < 23) return true;
        if (Build.VERSION.SDK_INT < 31)
            return act.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        return act.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
            && act.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    @JavascriptInterface public boolean bluetoothOn() {
        return adapter != null && adapter.isEnabled();
    }

    @JavascriptInterface public void requestPermission() {
        // JavascriptInterface calls run off the main thread, so UI work such as the permission
        // prompt is posted to it.
        act.runOnUiThread(new Runnable() { @Override public void run() {
            if (act instanceof BmsActivity) ((BmsActivity) act).askBlePermission();
        } });
    }

    @JavascriptInterface public void enableBluetooth() {
        act.runOnUiThread(new Runnable() { @Override public void run() {
            try {
                Intent it = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                act.startActivity(it);
            } catch (Exception e) {
                // Here the JSON is passed as a single-quoted string literal, so it is run through
                // esc first.
                js("__bleState('" + esc("{\"state\":\"error\",\"msg\":\"请到系统设置里打开蓝牙\"}") + "')");
            }
        } });
    }

    @JavascriptInterface public String state() {
        // Snapshot the page can poll; put failures are ignored, so it may return a partial object.
        JSONObject o = new JSONObject();
        try {
            o.put("state", link); o.put("name", devName); o.put("addr", devAddr);
            o.put("mtu", mtu); o.put("channel", channel);
            o.put("supported", adapter != null);
            o.put("bt", adapter != null && adapter.isEnabled());
            o.put("perm", hasPermission());
        } catch (Exception ignored) {}
        return o.toString();
    }

    /** 当前协商到的 MTU。 */
    @JavascriptInterface public String mtu() { return String.valueOf(mtu); }

    // ===== JS 可调：扫描 / 连接 / 收发 / 断开 =====

    @JavascriptInterface public void startScan() {
        act.runOnUiThread(new Runnable() { @Override public void run() { doScan(); } });
    }
    @JavascriptInterface public void setScanFilter(boolean ant) {
        // The flag is written directly, since onOne reads it on each hit; only the restart needs
        // the main thread.
        antOnly = ant;
        // 过滤变了，正在扫的得立刻按新规则重扫，否则要等 20 秒才生效
        act.runOnUiThread(new Runnable() { @Override public void run() {
            if (scanning) { doStopScan(); doScan(); }
        } });
    }
    @JavascriptInterface public boolean getScanFilter() { return antOnly; }
    @JavascriptInterface public void stopScan() {
        act.runOnUiThread(new Runnable() { @Override public void run() { doStopScan(); } });
    }
    @JavascriptInterface public void connect(final String addr) {
        retryCount = 0;
        act.runOnUiThread(new Runnable() { @Override public void run() { doConnect(addr); } });
    }
    @JavascriptInterface public void disconnect() {
        act.runOnUiThread(new Runnable() { @Override public void run() {
            closeAll(); setLink("idle", "已断开");
        } });
    }
    @JavascriptInterface public void send(String hex) {
        // Separators are stripped first; odd digit counts and non-hex characters both come back as
        // null and are rejected here.
        byte[] bytes = parseHex(hex);
        if (bytes == null || bytes.length == 0) { js("__bleLog('帧格式不对：" + esc(hex) + "')"); return; }
        // The queue is shared between this JS thread and the main thread, so every access locks on
        // tx.
        synchronized (tx) { tx.add(bytes); }
        // pump runs on the main thread; if a frame is already in flight it returns and the queued
        // frame goes out after it.
        ui.post(new Runnable() { @Override public void run() { pump(); } });
    }
    @JavascriptInterface public void toast(final String msg) {
        act.runOnUiThread(new Runnable() { @Override public void run() {
            Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
        } });
    }

    /** 权限授权结果通知页面 */
    public void onPermissionResult() {
        js("__blePerm(" + (hasPermission() ? "true" : "false") + ")");
    }

    // ===== 扫描实现：无 UUID 过滤 =====

    private void doScan() {
        // Same order of checks as doConnect: hardware, then permission, then adapter on, each
        // reported to the page in its own way.
        if (adapter == null) { setLink("error", "这机器没有蓝牙"); return; }
        if (!hasPermission()) { js("__bleNeedPerm()"); return; }
        if (!adapter.isEnabled()) { js("__bleNeedBt()"); return; }
        // A running scan is left as is; setScanFilter stops it first when it needs a restart.
        if (scanning) return;

        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) { setLink("error", "蓝牙扫描不可用"); return; }

        // No filters are passed to startScan, so name filtering happens only in onOne; report
        // delay 0 delivers each hit as it is seen.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0L)      // 来一个报一个
                .build();

        // Each scan starts with an empty list, so the page sees only devices heard during this
        // scan.
        seenDev.clear(); seenName.clear(); seenRssi.clear();
        scanStartAt = System.currentTimeMillis();
        try {
            scanner.startScan(null, settings, scanCb);
            // scanning is set only after startScan returns without throwing.
            scanning = true;
            setLink("scanning", "正在扫描…");
        } catch (Exception e) {
            setLink("error", "扫描失败：" + e.getMessage());
            return;
        }

        // A restart cancels the previous scan's timeout so it cannot stop the new scan early.
        if (scanTimeout != null) ui.removeCallbacks(scanTimeout);
        scanTimeout = new Runnable() { @Override public void run() { doStopScan(); } };
        ui.postDelayed(scanTimeout, SCAN_TIMEOUT_MS);
    }

    private void doStopScan() {
        // The timeout is cancelled even when no scan is running, so a stale stop cannot fire
        // later.
        if (scanTimeout != null) { ui.removeCallbacks(scanTimeout); scanTimeout = null; }
        if (!scanning) return;
        scanning = false;
        try { if (scanner != null) scanner.stopScan(scanCb); } catch (Exception ignored) {}
        // Only a link still in "scanning" goes back to "idle", so stopping a scan inside doConnect
        // does not overwrite "connecting".
        if ("scanning".equals(link)) setLink("idle", "扫描结束");
    }

    private void onOne(ScanResult r) {
        // Advertised name from the scan record is tried first, then the device's cached name; a
        // missing or empty name becomes "(未命名)", which antOnly then filters out.
        if (r == null || r.getDevice() == null) return;
        BluetoothDevice d = r.getDevice();

        String name = null;
        try {
            if (r.getScanRecord() != null) name = r.getScanRecord().getDeviceName();
        } catch (Exception ignored) {}
        if (name == null) {
            try { name = d.getName(); } catch (Exception ignored) {}
        }
        if (name == null || name.length() == 0) name = "(未命名)";

        if (antOnly && !isAntName(name)) return;

        String addr;
        // Hits whose address cannot be read are dropped because the address is the map key.
        try { addr = d.getAddress(); } catch (Exception e) { return; }
        if (addr == null) return;

        seenDev.put(addr, d);
        seenName.put(addr, name);
        seenRssi.put(addr, r.getRssi());
        scheduleScanPush();
    }

    /**
     * 去掉首尾空白后，名字以 ANT 开头（忽略大小写）即视为 ANT 板。
     */
    private static boolean isAntName(String name) {
        // Example: "  ant-12 " trims to "ant-12", whose first three letters match "ANT", so it
        // passes; "AN" is too short and fails.
        if (name == null) return false;
        String s = name.trim();
        return s.length() >= 3
            && "ANT".equalsIgnoreCase(s.substring(0, 3));
    }

    private void scheduleScanPush() {
        // Debounce: the first hit posts one push 240 ms out, and hits before it fires only update
        // the maps.
        if (pushScheduled) return;
        pushScheduled = true;
        ui.postDelayed(new Runnable() { @Override public void run() {
            pushScheduled = false;
            pushScan();
        } }, SCAN_PUSH_MS);
    }

    private void pushScan() {
        // Nothing is sent while no device has passed the filter.
        if (seenName.isEmpty()) return;
        StringBuilder sb = new StringBuilder(256);
        sb.append("[");
        boolean first = true;
        for (Map.Entry<String, String> en : seenName.entrySet()) {
            String addr = en.getKey();
            String name = en.getValue();
            Integer rssi = seenRssi.get(addr);
            if (name == null) name = "(未命名)";
            if (!first) sb.append(',');
            first = false;
            // name is escaped for JSON; the address is written as is; a missing RSSI is sent as
            // -999.
            sb.append("{\"name\":\"").append(jsonEscape(name))
              .append("\",\"addr\":\"").append(addr)
              .append("\",\"rssi\":").append(rssi == null ? -999 : rssi)
              .append('}');
        }
        sb.append("]");
        js("__bleScanBatch(" + sb.toString() + ")");
    }

    /**
     * Quotes and backslashes get a backslash; control characters below 0x20 become a space, so the
     * array stays a valid JS literal.
     */
    private static String jsonEscape(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(' ');
            else out.append(c);
        }
        return out.toString();
    }

    // ===== 连接实现 =====

    private void doConnect(String addr) {
        // addr must be at least 11 characters; shorter values are rejected before any teardown
        // happens.
        if (adapter == null) { setLink("error", "这机器没有蓝牙"); return; }
        if (!hasPermission()) { js("__bleNeedPerm()"); return; }
        if (!adapter.isEnabled()) { js("__bleNeedBt()"); return; }
        if (addr == null || addr.length() < 11) { setLink("error", "设备地址不对"); return; }

        // Any scan and any previous connection are ended first, since this class holds only one
        // gatt.
        doStopScan();
        closeAll();

        final BluetoothDevice dev;
        // A device seen in the current scan is reused; otherwise the adapter builds one from the
        // address, which may throw on a malformed string.
        BluetoothDevice cached = seenDev.get(addr);
        if (cached != null) dev = cached;
        else {
            try { dev = adapter.getRemoteDevice(addr); }
            catch (Exception e) { setLink("error", "找不到这台设备"); return; }
        }

        devAddr = addr;
        try { devName = dev.getName(); } catch (Exception ignored) {}
        if (devName == null) devName = "";
        // Connection-scoped values are reset so nothing from a previous device leaks into the new
        // link.
        mtu = 20; channel = "";
        parser.reset();

        setLink("connecting", "正在连接 " + (devName.length() > 0 ? devName : addr));

        try {
            // autoConnect=false 直连，只走 BLE 传输
            gatt = dev.connectGatt(act, false, cb, BluetoothDevice.TRANSPORT_LE);
        } catch (Exception e) {
            setLink("error", "连接失败：" + e.getMessage());
        }
        // gatt is null here if connectGatt threw or returned null, since closeAll cleared it
        // above.
        if (gatt == null) setLink("error", "连接失败，系统没给出句柄");
    }

    // ===== 收发实现（应用层分包 / 重组）=====

    private static boolean isNotify(BluetoothGattCharacteristic c) {
        // Notify or indicate both count as receive-capable.
        int p = c.getProperties();
        return (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
            || (p & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
    }
    /**
     * Write with or without response both count, though writePiece always writes without response.
     */
    private static boolean isWrite(BluetoothGattCharacteristic c) {
        int p = c.getProperties();
        return (p & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
            || (p & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
    }
    private static String shortUuid(UUID u) {
        // Example: "0000ffe1-0000-..." gives characters 4–7, "ffe1", shown as "FFE1".
        String s = u.toString();
        return s.length() >= 8 ? s.substring(4, 8).toUpperCase(Locale.ROOT) : s;
    }

    /**
     * Each complete frame is sent to the page as spaced hex; bytes of an unfinished frame stay
     * inside parser for the next chunk.
     */
    private void feed(byte[] chunk) {
        List<Frame> frames = parser.feed(chunk, 0, chunk.length);
        for (Frame f : frames) js("__bleFrame('" + esc(toHex(f.raw)) + "')");
    }

    private void pump() {
        // A frame is in flight; writePiece calls pump again after the last piece.
        if (txBusy) return;
        // With no link the whole queue is dropped, so frames queued before a connect are not sent
        // later.
        if (gatt == null || writeChar == null) {
            synchronized (tx) { tx.clear(); }
            js("__bleLog('还没连上设备')");
            return;
        }
        byte[] frame;
        synchronized (tx) { frame = tx.poll(); }
        if (frame == null) return;
        // Set before writing so a pump posted by send during the write does not start a second
        // frame.
        txBusy = true;
        writeFrame(frame);
    }

    /**
     * Splits one frame into pieces of mtu-10 bytes, clamped to 10..200. Example: mtu 185 gives
     * 175-byte pieces; the default mtu 20 gives 10, so a 30-byte frame goes out as three 10-byte
     * writes.
     */
    private void writeFrame(byte[] frame) {
        // 每包长度取 mtu-10，不低于 10、不高于 200
        int payload = Math.max(10, Math.min(mtu - 10, 200));
        List<byte[]> pieces = new ArrayList<>();
        // The last piece holds the remainder, e.g. 25 bytes at size 10 give 10, 10 and 5.
        for (int i = 0; i < frame.length; i += payload) {
            int len = Math.min(payload, frame.length - i);
            byte[] slice = new byte[len];
            System.arraycopy(frame, i, slice, 0, len);
            pieces.add(slice);
        }
        writePiece(pieces, 0, frame);
    }

    private void writePiece(final List<byte[]> pieces, final int idx, final byte[] frame) {
        // If the link dropped mid-frame the remaining pieces are abandoned and the busy flag is
        // cleared.
        if (gatt == null || writeChar == null) { txBusy = false; return; }
        // After the last piece the next frame starts only after another WRITE_GAP_MS, so frames
        // also keep the gap between them.
        if (idx >= pieces.size()) {
            // 整帧发完——稍后取队列里的下一帧
            txBusy = false;
            ui.postDelayed(new Runnable() { @Override public void run() { pump(); } }, WRITE_GAP_MS);
            return;
        }
        byte[] piece = pieces.get(idx);
        // Android 13+ takes the value in the call; older versions set the write type and value on
        // the shared characteristic object first.
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                gatt.writeCharacteristic(writeChar, piece, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            } else {
                writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                writeChar.setValue(piece);
                gatt.writeCharacteristic(writeChar);
            }
        } catch (Exception e) {
            // A failed write abandons the rest of this frame and clears txBusy.
            js("__bleLog('写入失败：" + esc(e.getMessage() == null ? "?" : e.getMessage()) + "')");
            txBusy = false;
            return;
        }
        // 隔 WRITE_GAP_MS 再发下一包
        ui.postDelayed(new Runnable() { @Override public void run() {
            writePiece(pieces, idx + 1, frame);
        } }, WRITE_GAP_MS);
    }

    /**
     * Tears down everything tied to a connection: scan, send queue, parser, characteristics, MTU
     * and channel. It leaves link, devName and devAddr unchanged.
     */
    private void closeAll() {
        doStopScan();
        synchronized (tx) { tx.clear(); }
        txBusy = false;
        parser.reset();
        writeChar = null;
        notifyChar = null;
        mtu = 20;
        channel = "";
        // gatt is cleared before disconnect so callbacks from this handle fail the g != gatt
        // check.
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) {
            try { g.disconnect(); } catch (Exception ignored) {}
            try { g.close(); } catch (Exception ignored) {}
        }
    }

    public void onDestroy() { closeAll(); }

    // ===== 回调通知 =====

    private void setLink(String s, String msg) {
        // link is updated before the JSON is built, so later reads of link see the new state even
        // before the page runs the callback.
        link = s;
        JSONObject o = new JSONObject();
        try {
            o.put("state", s); o.put("msg", msg == null ? "" : msg);
            o.put("name", devName); o.put("addr", devAddr);
            o.put("mtu", mtu); o.put("channel", channel);
        } catch (Exception ignored) {}
        js("__bleState(" + o.toString() + ")");
    }

    /**
     * Idempotent: the descriptor callback and the 400 ms fallback may both call it, and only the
     * first reports "ready"; with no gatt it does nothing.
     */
    private void markReady() {
        if (gatt == null) return;
        if ("ready".equals(link)) return;
        setLink("ready", "已就绪（" + (devName != null && devName.length() > 0 ? devName : devAddr) + "）");
    }

    /**
     * evaluateJavascript must run on the main thread, so every page call is posted there; the
     * try/catch wrapper keeps a missing page handler from throwing in the page.
     */
    private void js(final String expr) {
        ui.post(new Runnable() { @Override public void run() {
            try { web.evaluateJavascript("try{" + expr + "}catch(e){}", null); }
            catch (Exception ignored) {}
        } });
    }

    /**
     * Prepares text for a single-quoted JS string: quotes and backslashes get a backslash, a
     * newline becomes \n and carriage returns are dropped.
     */
    private static String esc(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'' || c == '\\') sb.append('\\');
            if (c == '\n') sb.append("\\n");
            else if (c != '\r') sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Example: "7E 01-0a" strips to "7E010a", then becomes bytes 0x7E, 0x01, 0x0A.
     */
    static byte[] parseHex(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == ',' || c == '-' || c == '\n' || c == '\r' || c == '\t') continue;
            sb.append(c);
        }
        // An odd digit count can't form whole bytes, so the entire input is rejected.
        if (sb.length() % 2 != 0) return null;
        byte[] out = new byte[sb.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Each pair of digits is parsed separately; any pair that is not valid hex fails the
            // whole input.
            try { out[i] = (byte) Integer.parseInt(sb.substring(2 * i, 2 * i + 2), 16); }
            catch (Exception e) { return null; }
        }
        return out;
    }

    /**
     * Example: {0x7E, 0x01} becomes "7E 01", upper case with single spaces and no trailing space.
     */
    static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            sb.append(String.format(Locale.ROOT, "%02X", data[i]));
            if (i != data.length - 1) sb.append(' ');
        }
        return sb.toString();
    }

    // ==========================================================
    //  FrameParser —— 从接收流里切出完整帧
    // ==========================================================
    static class FrameParser {
        // 校验失败时返回的哨兵；null 表示数据还凑不齐
        private static final Frame BAD = new Frame();
        /**
         * Unread bytes lie in buf[head, tail); head moves forward as bytes are consumed or
         * discarded.
         */
        private byte[] buf = new byte[1024];
        private int head = 0, tail = 0;
        // 上一帧是 seg1（7E 前缀）后，后续可能紧跟无前缀的 seg2；
        // 遇到 0xAA 0x55 视作分隔符，结束这个上下文
        private boolean afterSeg = false;

        /**
         * Called on every connect and close so bytes from one link are never joined with
         * another's.
         */
        void reset() {
            head = 0; tail = 0; afterSeg = false;
        }

        /**
         * Appends the chunk, then takes frames from the front until the data runs out or a frame
         * is still incomplete; the returned list may be empty.
         */
        List<Frame> feed(byte[] src, int offset, int end) {
            List<Frame> out = new ArrayList<>(2);
            int len = end - offset;
            if (len <= 0) return out;

            // 扩容
            if (buf.length - tail < len) {
                // Room is made by compacting first. Example: length 1024, head 900, tail 1000, 100
                // new bytes: the 100 unread bytes move to 0 and the chunk fits; growth doubles the
                // buffer or sizes it to fit everything.
                if (head > 0 && buf.length - (tail - head) >= len) {
                    System.arraycopy(buf, head, buf, 0, tail - head);
                    tail -= head; head = 0;
                } else {
                    byte[] nb = new byte[Math.max(buf.length * 2, len + (tail - head))];
                    System.arraycopy(buf, head, nb, 0, tail - head);
                    tail = tail - head; head = 0; buf = nb;
                }
            }
            System.arraycopy(src, offset, buf, tail, len);
            tail += len;

            // 逐帧吃
            while (tail - head > 0) {
                Frame f;
                // A 0x7E at the front always starts a prefixed frame, even while in the prefixless
                // context.
                if (u8(0) == 0x7E) {
                    f = parseSeg1();
                    if (f != null) {
                        // A failed CRC drops only the leading byte and leaves the prefixless
                        // context, so a real frame starting one byte later can still be found.
                        if (f == BAD) { head++; afterSeg = false; continue; } // 坏了往前蹭一字节
                        out.add(f); afterSeg = true; continue;
                    }
                } else {
                    // Outside the context after a prefixed frame, bytes are skipped one at a time
                    // until a 0x7E appears.
                    if (!afterSeg) { head++; continue; } // 非 0x7E 且不在 seg2 上下文里，丢一字节
                    if (tail - head < 2) break;
                    // The 0xAA 0x55 pair is consumed and ends the context; later data must start
                    // with 0x7E again.
                    if (u8(0) == 0xAA && u8(1) == 0x55) { head += 2; afterSeg = false; continue; }
                    f = parseSeg2();
                    if (f != null) {
                        if (f == BAD) { head++; afterSeg = false; continue; }
                        out.add(f); continue;
                    }
                }
                // Reached only when a frame is still incomplete; its bytes stay buffered for the
                // next chunk.
                break; // 凑不齐
            }

            // 归零
            if (tail == head) { head = 0; tail = 0; }
            return out;
        }

        /**
         * Reads the byte at offset idx from head as 0..255.
         */
        private int u8(int idx) { return buf[head + idx] & 0xFF; }

        /** seg1：7E addr func reg16 len data crc16 → null 凑不齐 / BAD 坏了 */
        private Frame parseSeg1() {
            // Layout: 7E, addr, func, reg low, reg high, byte 5, data, CRC low, CRC high.
            int have = tail - head;
            if (have < 6) return null;
            int func = u8(2);
            // Only func 0x10 and up carry a length in byte 5; below that byte 5 is kept in the CRC
            // but read as no data.
            boolean hasLen = func >= 0x10;
            int dataLen = hasLen ? u8(5) : 0;
            // Example: func 0x10 with byte 5 = 4 gives 4+8 = 12 bytes; func 0x03 always gives 8.
            int frameLen = dataLen + 8;
            if (have < frameLen) return null;

            // CRC runs over bytes 1 to 5+dataLen, the 0x7E excluded; its low byte must come first
            // after the data.
            int crc = crc16(buf, head + 1, head + 6 + dataLen); // addr..data，跳过 7E
            if ((crc & 0xFF) != u8(frameLen - 2) || ((crc >> 8) & 0xFF) != u8(frameLen - 1)) return BAD;

            Frame f = new Frame();
            f.addr = u8(1); f.func = func;
            // Register is little-endian: bytes 0x02, 0x01 give 0x0102.
            f.reg = u8(3) | (u8(4) << 8);
            f.data = new byte[dataLen];
            if (dataLen > 0) System.arraycopy(buf, head + 6, f.data, 0, dataLen);
            f.raw = new byte[frameLen];
            System.arraycopy(buf, head, f.raw, 0, frameLen);
            head += frameLen;
            return f;
        }

        /** seg2：func reg16 len data crc16 → null 凑不齐 / BAD 坏了 */
        private Frame parseSeg2() {
            // Layout: func, reg low, reg high, len, data, CRC low, CRC high; six bytes minimum.
            int have = tail - head;
            if (have < 6) return null;
            int dataLen = u8(3);
            // Example: len 3 gives 4+3+2 = 9 bytes.
            int frameLen = 4 + dataLen + 2;
            if (have < frameLen) return null;

            // CRC covers func through data, from the first byte since this form has no prefix.
            int crc = crc16(buf, head, head + 4 + dataLen); // func..data，无前缀
            if ((crc & 0xFF) != u8(frameLen - 2) || ((crc >> 8) & 0xFF) != u8(frameLen - 1)) return BAD;

            Frame f = new Frame();
            f.addr = 0; f.func = u8(0);
            f.reg = u8(1) | (u8(2) << 8);
            f.data = new byte[dataLen];
            if (dataLen > 0) System.arraycopy(buf, head + 4, f.data, 0, dataLen);
            f.raw = new byte[frameLen];
            System.arraycopy(buf, head, f.raw, 0, frameLen);
            head += frameLen;
            return f;
        }

        /**
         * Reflected CRC-16 starting from 0xFFFF with polynomial 0xA001, processing each byte low
         * bit first over data[start, end).
         */
        static int crc16(byte[] data, int start, int end) {
            int crc = 0xFFFF;
            for (int i = start; i < end; i++) {
                crc ^= data[i] & 0xFF;
                for (int j = 0; j < 8; j++) {
                    // If the low bit is set, shift and fold in the polynomial; otherwise just
                    // shift.
                    if ((crc & 1) != 0) crc = (crc >> 1) ^ 0xA001;
                    else crc >>= 1;
                }
            }
            return crc & 0xFFFF;
        }
    }

    /**
     * Parsed frame: addr is 0 for prefixless frames, data holds only the payload, and raw holds
     * the received bytes that are sent to the page as hex.
     */
    static class Frame {
        int addr, func, reg;
        byte[] data;
        byte[] raw;
    }
}
