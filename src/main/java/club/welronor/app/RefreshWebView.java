/*
 * Adds a pull-down gesture to a WebView. Once a downward drag starts with the page at its top,
 * touch moves go to the Callback as a damped offset instead of scrolling, and lifting the finger
 * reports whether the pull passed the threshold.
 */
package club.welronor.app;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

public class RefreshWebView extends WebView {

  public interface Callback {
    void onPull(float dampedOffset, boolean ready);
    void onRelease(float dampedOffset, boolean ready);
  }

  private Callback cb;
  private float downY;
  private boolean pulling, canceled;
  private final int slop;
  private final float maxOffset;

  public RefreshWebView(Context c) {
    super(c);
    float d = getResources().getDisplayMetrics().density;
    slop = (int) (12 * d);
    maxOffset = 96 * d;
  }

  public void setPullCallback(Callback c) { cb = c; }

  private float threshold() { return 60 * getResources().getDisplayMetrics().density; }

  private float damp(float raw) {
    float v = raw * 0.5f;
    // Halves the drag, then keeps only 28% of anything beyond maxOffset: at density 2 a 500 px
    // drag gives 250, so 192 + 58 × 0.28 = 208.24.
    if (v > maxOffset) v = maxOffset + (v - maxOffset) * 0.28f;
    return v;
  }

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    switch (e.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downY = e.getY();
        pulling = false;
        canceled = false;
        return super.onTouchEvent(e);
      case MotionEvent.ACTION_MOVE: {
        float dy = e.getY() - downY;
        // A pull begins only after the finger moves down past slop with nothing above to scroll.
        if (!pulling && dy > slop && !canScrollVertically(-1) && getScrollY() <= 0) {
          pulling = true;
        }
        if (pulling) {
          if (!canceled) {
            // One synthetic cancel ends the page's own handling of this gesture before the pull
            // takes over.
            MotionEvent c = MotionEvent.obtain(e);
            c.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(c);
            c.recycle();
            canceled = true;
          }
          float off = damp(dy);
          if (cb != null) cb.onPull(off, off >= threshold());
          return true;
        }
        return super.onTouchEvent(e);
      }
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (pulling) {
          float off = damp(e.getY() - downY);
          pulling = false;
          if (cb != null) cb.onRelease(off, off >= threshold());
          return true;
        }
        return super.onTouchEvent(e);
    }
    return super.onTouchEvent(e);
  }
}
