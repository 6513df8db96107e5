/*
 * The app's start in its host, Robolectric: builds an activity the way Android starts it, lets the
 * main looper run past the splash, prints the visible texts and the URL the WebView was asked to
 * load, and writes a PNG of the window to target/. Not a test: run it by name (see README).
 *   mvn -q test -Dtest=Start [-Dactivity=BmsActivity|SpeedActivity]
 */
package club.welronor.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

  @Test public void run() throws Exception {
    // the update check stays on this machine: nothing listens there, so it fails silently
    Arrays.fill(ManifestFetcher.MANIFESTS, "http://localhost:1/version.json");
    String name = System.getProperty("activity", "MainActivity");
    Class<? extends Activity> c = Class.forName("club.welronor.app." + name).asSubclass(Activity.class);
    Activity a = Robolectric.buildActivity(c).setup().get();
    ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
    Thread.sleep(300);
    ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

    View root = a.getWindow().getDecorView();
    System.out.println("== " + name + " shows:");
    print(root);
    root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 1080, 2200);
    Bitmap bmp = Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bmp));
    String png = "target/start-" + name + ".png";
    try (FileOutputStream out = new FileOutputStream(png)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
    System.out.println("screen: " + png);
  }

  private static void print(View v) {
    if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0f) return;
    if (v instanceof WebView) System.out.println("WebView loads: " + shadowOf((WebView) v).getLastLoadedUrl());
    else if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("text: " + ((TextView) v).getText());
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
  }
}
