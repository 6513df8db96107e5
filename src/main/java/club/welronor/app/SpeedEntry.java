/*
 * Adds a round, draggable "测速" button to an activity's content view and opens SpeedActivity when
 * it is tapped. It also sends matching site URLs to the same screen. attach builds the button only
 * once per content view, restores its saved margins from SharedPreferences, and installs a touch
 * listener. That listener tells taps from drags, keeps drags inside the parent, snaps the button
 * sideways on release and saves its margins. open is the single launcher shared by the button and
 * openIfSpeed, and every failure in this class is silently swallowed.
 */
package club.welronor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class SpeedEntry {
    private static final String TAG = "welronor-speed-fab";

    private SpeedEntry() {}

    public static void attach(final Activity act) {
        if (act == null) return;
        try {
            final ViewGroup content = act.findViewById(android.R.id.content);
            if (content == null) return;
            // The tag makes attach idempotent: a repeat call finds the existing button and
            // returns, so buttons never stack up.
            if (content.findViewWithTag(TAG) != null) return;

            float dp = act.getResources().getDisplayMetrics().density;
            // Converts dp to px with rounding; for example, 50 dp at density 2.75 gives 137.5 +
            // 0.5, which truncates to 138 px.
            int sz = (int) (50 * dp + 0.5f);
            final TextView fab = new TextView(act);
            fab.setTag(TAG);
            fab.setText("测速");
            fab.setTextColor(Color.parseColor("#F6F1FF"));
            fab.setTextSize(11.5f);
            fab.setTypeface(Typeface.DEFAULT_BOLD);
            fab.setGravity(Gravity.CENTER);
            GradientDrawable gd = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{ Color.parseColor("#7C3AED"), Color.parseColor("#B44BFF") });
            gd.setShape(GradientDrawable.OVAL);
            gd.setStroke((int) (1 * dp + 0.5f), 0x40FFFFFF);
            fab.setBackground(gd);
            // The button starts fully transparent, and the delayed runnable at the end of attach
            // fades it in.
            fab.setAlpha(0f);
            fab.setElevation(6 * dp);

            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sz, sz);
            lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            lp.rightMargin = (int) (14 * dp + 0.5f);
            // Position is kept as right and bottom margins from the bottom-right corner, and the
            // drag code below works only in these two values.
            lp.bottomMargin = (int) (140 * dp + 0.5f);
            content.addView(fab, lp);

            // 恢复上次保存的位置
            final SharedPreferences prefs = act.getSharedPreferences("welronor_speed_fab", Context.MODE_PRIVATE);
            int px = prefs.getInt("fab_right", -1);
            int py = prefs.getInt("fab_bottom", -1);
            // -1 is the "never saved" marker, and both keys must be present or the 14 dp and 140
            // dp defaults stay. Saved values are raw pixels, so they are not rescaled if density
            // changes.
            if (px != -1 && py != -1) {
                lp.rightMargin = px;
                lp.bottomMargin = py;
                fab.setLayoutParams(lp);
            }

            // The touch listener consumes every touch event, so this listener runs only for clicks
            // performed programmatically, such as through performClick.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { open(act); }
            });

            // lp is mutated in place during drags; each change is pushed with setLayoutParams so
            // the parent lays the button out again.
            fab.setOnTouchListener(new View.OnTouchListener() {
                // Per-gesture state, reset on every ACTION_DOWN.
                private float downRawX, downRawY;
                private int startRight, startBottom;
                private boolean moved;

                @Override public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            ViewParent p = v.getParent();
                            // Keeps an intercepting parent from taking the following move events
                            // while the finger is down.
                            if (p != null) p.requestDisallowInterceptTouchEvent(true);
                            downRawX = event.getRawX();
                            downRawY = event.getRawY();
                            startRight = lp.rightMargin;
                            startBottom = lp.bottomMargin;
                            moved = false;
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            float dx = event.getRawX() - downRawX;
                            float dy = event.getRawY() - downRawY;
                            // Once movement passes this 6 dp slop on either axis, moved stays true
                            // for the rest of the gesture, so the release cannot turn into a tap.
                            float thr = 6 * v.getResources().getDisplayMetrics().density;
                            if (Math.abs(dx) > thr) moved = true;
                            if (Math.abs(dy) > thr) moved = true;
                            if (moved) {
                                // Raw coordinates grow to the right and down while these margins
                                // grow to the left and up, so the delta is subtracted; dragging 30
                                // px left from a right margin of 40 gives 70.
                                int newRight = (int)(startRight - dx);
                                int newBottom = (int)(startBottom - dy);
                                ViewGroup parent = (ViewGroup) v.getParent();
                                int pw = parent.getWidth(), ph = parent.getHeight();
                                // Clamps each margin to the range from 0 to parent size minus
                                // button size, so the button stays fully inside the parent; with
                                // pw 1080 and width 138 the range is 0 to 942.
                                newRight = Math.min(pw - lp.width, Math.max(0, newRight));
                                newBottom = Math.min(ph - lp.height, Math.max(0, newBottom));
                                lp.rightMargin = newRight;
                                lp.bottomMargin = newBottom;
                                v.setLayoutParams(lp);
                            }
                            return true;
                        case MotionEvent.ACTION_UP:
                            ViewParent p2 = v.getParent();
                            if (p2 != null) p2.requestDisallowInterceptTouchEvent(false);
                            if (moved) {
                                int pw = ((ViewGroup) v.getParent()).getWidth();
                                int fw = lp.width;
                                // Only the right margin snaps, to 14 dp from one side or the
                                // other, chosen by comparing the button centre's distance from the
                                // right edge with half the parent width. The bottom margin stays
                                // where it was dropped.
                                boolean leftHalf = (lp.rightMargin + fw/2) > pw/2;
                                int target;
                                if (leftHalf) target = pw - fw - (int)(14 * v.getResources().getDisplayMetrics().density + 0.5f);
                                else target = (int)(14 * v.getResources().getDisplayMetrics().density + 0.5f);
                                lp.rightMargin = target;
                                v.setLayoutParams(lp);
                                // 持久化位置
                                act.getSharedPreferences("welronor_speed_fab", Context.MODE_PRIVATE)
                                   .edit().putInt("fab_right", lp.rightMargin)
                                          .putInt("fab_bottom", lp.bottomMargin).apply();
                                // A finished drag consumes the release without opening the speed
                                // screen.
                                return true;
                            }
                            // With no movement past the slop, the release counts as a tap and
                            // opens the screen from here.
                            open(act);
                            return true;
                        case MotionEvent.ACTION_CANCEL:
                            // 释放父布局的触摸拦截
                            ViewParent p3 = v.getParent();
                            if (p3 != null) p3.requestDisallowInterceptTouchEvent(false);
                            return true;
                    }
                    // Other actions, such as extra pointers, are left unhandled.
                    return false;
                }
            });

            // fade in slightly after 1.4s
            content.postDelayed(new Runnable() {
                @Override public void run() {
                    // If starting the animation throws, the opacity is set directly so the button
                    // never stays invisible.
                    try { fab.animate().alpha(0.94f).setDuration(280).start(); }
                    catch (Throwable e) { fab.setAlpha(0.94f); }
                }
            }, 1400);
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * Any failure to start the activity is ignored, so callers get no signal either way.
     */
    public static void open(Activity act) {
        try {
            Intent i = new Intent(act, SpeedActivity.class);
            act.startActivity(i);
        } catch (Throwable e) {
            // ignore
        }
    }

    // URL 含 /speed 且属于本站时，启动 SpeedActivity
    // 返回 true 表示已拦截
    public static boolean openIfSpeed(Activity act, String url) {
        try {
            if (url == null || url.length() == 0) return false;
            String u = url.toLowerCase();
            if (u.indexOf("/speed") < 0) return false;
            // 只拦截我们自己网页里的链接
            if (u.startsWith("file:")) return false;
            // These are plain substring checks over the whole lowercased URL, so a marker may
            // match in the path or query as well as in the host.
            if (u.indexOf("welronor") < 0 && u.indexOf("pages.dev") < 0 && u.indexOf("speedhost.example") < 0) return false;
            open(act);
            return true;
        } catch (Throwable e) { return false; }
    }
}
