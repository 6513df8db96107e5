/*
 * Robolectric tests of BmsActivity, its WebView page and the BleBridge registered under
 * "XiaoHangBLE", with Robolectric's Bluetooth shadows standing in as the device. Each test calls
 * bridge methods or GATT callbacks directly, then drain runs the main looper and collects the
 * scripts the WebView evaluated, so assertions read what the page was told. setUp builds a fresh
 * activity with no Bluetooth permission granted; ready grants the permissions and turns the
 * adapter on, and the scan test calls it before scanning. The last test drives
 * BleBridge.FrameParser on its own, with input built by frame.
 */
package club.welronor.app;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: the BMS screen, with Robolectric's Bluetooth shadows as the device. */
@RunWith(RobolectricTestRunner.class)
public class BmsActivityTest {

  /**
   * Service, characteristic and descriptor UUIDs. 0x2902 is the standard Client Characteristic
   * Configuration descriptor, added to FFE1 so notifications can be switched on through it.
   */
  private static final UUID FFE0 = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
  private static final UUID FFE1 = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
  private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  private BmsActivity act;
  private WebView web;
  private BleBridge ble;
  private BluetoothAdapter adapter;

  /**
   * Runs create, start and resume. The bridge is the object the activity registered on the
   * WebView, so calls on it act on the live page.
   */
  @Before public void setUp() {
    act = Robolectric.buildActivity(BmsActivity.class).setup().get();
    web = findWeb(act.getWindow().getDecorView());
    ble = (BleBridge) shadowOf(web).getJavascriptInterface("XiaoHangBLE");
    adapter = ((BluetoothManager) act.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
  }

  /**
   * Searches depth-first in child order and returns the first WebView met, or null when the tree
   * has none; MainActivityTest reuses it.
   */
  static WebView findWeb(android.view.View v) {
    if (v instanceof WebView) return (WebView) v;
    if (v instanceof android.view.ViewGroup) {
      android.view.ViewGroup g = (android.view.ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) { WebView w = findWeb(g.getChildAt(i)); if (w != null) return w; }
    }
    return null;
  }

  /** Runs the main looper task by task for the next ms and returns every script the WebView was given. */
  static List<String> drain(WebView w, long ms) {
    List<String> out = new ArrayList<>();
    ShadowLooper l = shadowOf(Looper.getMainLooper());
    long end = SystemClock.uptimeMillis() + ms;
    String prev = shadowOf(w).getLastEvaluatedJavascript();
    // Loops while a task is ready now or the next delayed task is due by end. A zero next time
    // means nothing is scheduled, so the loop stops without running later tasks.
    while (!l.isIdle() || (!l.getNextScheduledTaskTime().isZero() && l.getNextScheduledTaskTime().toMillis() <= end)) {
      l.runOneTask();
      String s = shadowOf(w).getLastEvaluatedJavascript();
      // The shadow keeps only the last script, so a new string object marks a new evaluation; a
      // task that evaluates twice is recorded once, with its last script.
      if (s != null && s != prev) out.add(s);
      prev = s;
    }
    return out;
  }

  /**
   * Default window of one second past the current clock.
   */
  static List<String> drain(WebView w) { return drain(w, 1000); }

  /**
   * Joined with newlines so one contains check can span every script from the window.
   */
  static String joined(List<String> js) { return String.join("\n", js); }

  /**
   * Grants the two runtime permissions and turns the adapter on. Without this call, startScan only
   * reports the need-permission callback, as the second test shows.
   */
  private void ready() {
    shadowOf((Application) RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    shadowOf(adapter).setEnabled(true);
  }

  static String asset(String name) throws Exception {
    try (InputStream is = RuntimeEnvironment.getApplication().getAssets().open(name)) {
      // The \A delimiter matches only at the start of input, so next returns the whole asset as
      // one token; the stream is closed on exit.
      return new Scanner(is, "UTF-8").useDelimiter("\\A").next();
    }
  }

  /**
   * For example, frame(0x03, 0x02, 0x01, 0x00) gives 8 bytes, 7E 01 03 02 01 00 crcL crcH, and the
   * parser reads reg 0x0102 from 02 01; the address byte is always 0x01.
   */
  private static byte[] frame(int func, int... body) {
    // 7E addr func regL regH b5 [data] crcL crcH; CRC over addr..data
    byte[] f = new byte[body.length + 5];
    f[0] = 0x7E; f[1] = 0x01; f[2] = (byte) func;
    for (int i = 0; i < body.length; i++) f[3 + i] = (byte) body[i];
    int crc = BleBridge.FrameParser.crc16(f, 1, f.length - 2);
    // Stored low byte first, the order the parser checks against.
    f[f.length - 2] = (byte) crc; f[f.length - 1] = (byte) (crc >> 8);
    return f;
  }

  @Test public void scanConnectSendAndReceive() throws Exception {
    // The page comes from assets, so the asset text read next is exactly what the WebView loads.
    assertEquals("file:///android_asset/bms.html", shadowOf(web).getLastLoadedUrl());
    String page = asset("bms.html");
    // The page must assign each callback the bridge calls on window; otherwise the bridge's
    // scripts would reach nothing.
    for (String fn : new String[]{"__bleState", "__bleScanBatch", "__bleFrame", "__bleLog", "__blePerm",
        "__bleNeedPerm", "__bleNeedBt", "__back"}) assertTrue(fn, page.contains("window." + fn + " ="));
    ready();
    // Runs the startup tasks first so their scripts do not mix with the scan's.
    drain(web);

    // two devices in range: only the ANT board passes the default filter
    BluetoothDevice dev = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
    shadowOf(dev).setName("ANT-BMS-7");
    BluetoothDevice other = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
    shadowOf(other).setName("Headphones");
    shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(other, null, -70, 0));
    shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(dev, null, -55, 0));
    ble.startScan();
    String js = joined(drain(web));
    assertTrue(js, js.contains("\"state\":\"scanning\""));
    // The batch is a one-element JSON array holding only the ANT-named device with its address and
    // RSSI; the headphones never appear in it.
    assertTrue(js, js.contains("__bleScanBatch([{\"name\":\"ANT-BMS-7\",\"addr\":\"AA:BB:CC:DD:EE:01\",\"rssi\":-55}])"));

    ble.connect("AA:BB:CC:DD:EE:01");
    drain(web);
    // connect opens a GATT on the device, and the first one is taken as the bridge's.
    BluetoothGatt gatt = shadowOf(dev).getBluetoothGatts().get(0);
    // Discovery returns a primary FFE0 service with FFE1 supporting write-without-response and
    // notify; this is what lets the bridge reach ready on that channel.
    BluetoothGattService svc = new BluetoothGattService(FFE0, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(FFE1,
        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    ch.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
    svc.addCharacteristic(ch);
    shadowOf(gatt).addDiscoverableService(svc);
    // The connected-state change starts the bridge's discovery; the test then expects the ready
    // state and the channel name.
    shadowOf(dev).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    js = joined(drain(web));
    assertTrue(js, js.contains("\"state\":\"ready\""));
    assertTrue(js, js.contains("\"channel\":\"FFE1\""));

    // MTU 30 gives 20-byte pieces: a 45-byte frame goes out as 20, 20, 5
    BluetoothGattCallback cb = shadowOf(gatt).getGattCallback();
    cb.onMtuChanged(gatt, 30, BluetoothGatt.GATT_SUCCESS);
    StringBuilder hex = new StringBuilder();
    // Builds "00 01 ... 2C " with a trailing space, which the comparison below trims.
    for (int i = 0; i < 45; i++) hex.append(String.format("%02X ", i));
    ble.send(hex.toString());
    List<Integer> sizes = new ArrayList<>();
    ByteArrayCollector all = new ByteArrayCollector();
    ShadowLooper l = shadowOf(Looper.getMainLooper());
    byte[] prev = shadowOf(gatt).getLatestWrittenBytes();
    // Same looper loop as drain, but it watches GATT writes over a 100 ms window; each new array
    // is one piece sent.
    while (!l.isIdle() || (!l.getNextScheduledTaskTime().isZero() && l.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis() + 100)) {
      l.runOneTask();
      byte[] w = shadowOf(gatt).getLatestWrittenBytes();
      if (w != prev) { sizes.add(w.length); all.add(w); }
      prev = w;
    }
    assertEquals(List.of(20, 20, 5), sizes);
    // Joined in order, the pieces must give back the same bytes that were sent.
    assertEquals(hex.toString().trim(), BleBridge.toHex(all.bytes()));

    byte[] f = frame(0x03, 0x02, 0x01, 0x00);
    // A valid frame arriving as a notification reaches the page as __bleFrame with its raw hex.
    cb.onCharacteristicChanged(gatt, ch, f);
    assertTrue(joined(drain(web)).contains("__bleFrame('" + BleBridge.toHex(f) + "')"));

    ble.disconnect();
    assertTrue(joined(drain(web)).contains("\"state\":\"idle\""));
  }

  @Test public void missingPermissionBluetoothOffAndBadHexAreReported() {
    // No permission was granted in setUp, so startScan only asks the page to show its permission
    // prompt.
    drain(web);
    ble.startScan();
    assertTrue(joined(drain(web)).contains("__bleNeedPerm()"));
    // the page's 授权 button asks the system; the answer reaches __blePerm
    ble.requestPermission();
    drain(web);
    assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
        shadowOf(act).getLastRequestedPermission().requestedPermissions);
    ready();
    // The permissions are granted before a result arrives with empty arrays, yet the page still
    // gets true, so the bridge judges by the current grant and not by the arrays.
    act.onRequestPermissionsResult(shadowOf(act).getLastRequestedPermission().requestCode, new String[0], new int[0]);
    assertTrue(joined(drain(web)).contains("__blePerm(true)"));

    // With permissions present but the adapter off, connect asks the page to get Bluetooth turned
    // on.
    shadowOf(adapter).setEnabled(false);
    ble.connect("AA:BB:CC:DD:EE:01");
    assertTrue(joined(drain(web)).contains("__bleNeedBt()"));

    // An odd digit count and non-hex text are both rejected, and the log repeats the input.
    ble.send("7E 0");
    assertTrue(joined(drain(web)).contains("__bleLog('帧格式不对：7E 0')"));
    ble.send("zz");
    assertTrue(joined(drain(web)).contains("__bleLog('帧格式不对：zz')"));
  }

  @Test public void backAsksThePageFirst() {
    // A full press, down then up, makes the activity evaluate __back() and wait for the page's
    // answer.
    act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("__back()"));
    // the page handled back itself (an inner view closed)
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
    assertFalse(act.isFinishing());
    act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    // An answer of "0" means the page did not handle back, so the activity finishes.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
    assertTrue(act.isFinishing());
  }

  @Test public void parserChecksCrcAndCutsFramesOutOfTheStream() {
    BleBridge.FrameParser p = new BleBridge.FrameParser();
    byte[] a = frame(0x03, 0x02, 0x01, 0x00);
    byte[] b = frame(0x10, 0x05, 0x00, 0x02, 0xAB, 0xCD);
    // garbage before a frame is skipped
    List<BleBridge.Frame> out = p.feed(new byte[]{0x11, 0x22, a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7]}, 0, 10);
    assertEquals(1, out.size());
    // reg is little-endian: bytes 02 01 give 0x0102.
    assertEquals(0x0102, out.get(0).reg);
    assertArrayEquals(a, out.get(0).raw);
    // reset drops any buffered bytes so each case starts clean.
    p.reset();
    // a frame split over two chunks comes out once it is whole
    assertEquals(0, p.feed(b, 0, 5).size());
    out = p.feed(b, 5, b.length);
    assertEquals(1, out.size());
    assertEquals(0x10, out.get(0).func);
    // data holds the bytes after the fifth body byte and before the CRC.
    assertArrayEquals(new byte[]{(byte) 0xAB, (byte) 0xCD}, out.get(0).data);
    assertArrayEquals(b, out.get(0).raw);
    // two frames joined in one chunk, the second with a bad CRC
    byte[] bad = a.clone();
    // Flipping the low bit of crcH breaks only the second frame; the parser drops it and keeps the
    // first.
    bad[bad.length - 1] ^= 1;
    byte[] two = new byte[a.length + bad.length];
    System.arraycopy(a, 0, two, 0, a.length);
    System.arraycopy(bad, 0, two, a.length, bad.length);
    p.reset();
    out = p.feed(two, 0, two.length);
    assertEquals(1, out.size());
    assertArrayEquals(a, out.get(0).raw);
    // after a 7E frame a prefixless frame may follow directly
    byte[] seg2 = {0x03, 0x04, 0x00, 0x01, 0x09, 0, 0};
    int crc = BleBridge.FrameParser.crc16(seg2, 0, 5);
    seg2[5] = (byte) crc; seg2[6] = (byte) (crc >> 8);
    p.reset();
    p.feed(a, 0, a.length);
    out = p.feed(seg2, 0, seg2.length);
    assertEquals(1, out.size());
    assertEquals(0x0004, out.get(0).reg);
    // raw is the seven bytes as received, with no prefix added.
    assertArrayEquals(seg2, out.get(0).raw);
  }

  /**
   * Accumulates the GATT write pieces so their concatenation can be compared with the hex that was
   * sent.
   */
  static class ByteArrayCollector extends java.io.ByteArrayOutputStream {
    void add(byte[] b) { write(b, 0, b.length); }
    byte[] bytes() { return toByteArray(); }
  }
}
