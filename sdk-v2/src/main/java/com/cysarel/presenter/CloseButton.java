/*
 * A text view that stays hidden while a per-second countdown runs on the main looper, and becomes
 * visible when the countdown reaches zero. Its placement methods set gravity and rotation through
 * FrameLayout layout params. The button must therefore sit in a FrameLayout before they are
 * called.
 */
package com.cysarel.presenter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 关闭按钮: 倒计时结束后显示；按广告页面方向摆放
 */
public class CloseButton extends TextView {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int remaining;

    /**
     * Each run either shows the button, or decrements and reschedules itself one second later.
     * With count 3, runs at 0, 1 and 2 seconds count down to 0, and the run at 3 seconds shows it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (remaining <= 0) {
                setVisibility(View.VISIBLE);
            } else {
                remaining--;
                handler.postDelayed(this, 1000);
            }
        }
    };

    public CloseButton(Context context) {
        super(context);
        setText("\u2715");
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
    }

    /**
     * @param count 倒计时秒数
     */
    public void setCount(int count) {
        // Only sets the number; counting starts with startCounting. A zero or negative count shows
        // the button on the first tick.
        remaining = count;
    }

    public void startCounting() {
        // Hidden first so the tick can reveal it. With a count of zero, it shows again at once.
        setVisibility(View.GONE);
        resumeCounting();
    }

    public void resumeCounting() {
        // Pending ticks are removed first so at most one chain runs, and repeated resumes do not
        // speed up the countdown.
        handler.removeCallbacks(tick);
        tick.run();
    }

    public void setPortrait() {
        place(Gravity.TOP | Gravity.RIGHT, 0);
    }

    public void setLandscape() {
        // Rotated 90 degrees and moved to the bottom right to line up with a landscape page.
        place(Gravity.BOTTOM | Gravity.RIGHT, 90);
    }

    public void setReverseLandscape() {
        place(Gravity.TOP | Gravity.LEFT, -90);
    }

    private void place(int gravity, float rotation) {
        // Needs FrameLayout.LayoutParams. A view not yet added to a parent has no layout params.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.gravity = gravity;
        setLayoutParams(params);
        setRotation(rotation);
    }

    public void setCloseClickedListener(View.OnClickListener listener) {
        setOnClickListener(listener);
    }
}
