/*
 * Builds a confirmation dialog in code: a message and two buttons in a vertical layout. Back and
 * outside touches do not close it, so a button click is the only way out. Each button dismisses
 * the dialog, then calls onConfirm or onCancel on the listener if one is set. setOrientationMode
 * rotates the content to match the ad page orientation.
 */
package com.cysarel.presenter;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 提前关闭广告时的确认框: 确认则关闭且不发奖励，取消则继续播放
 */
public class ExitDialog extends Dialog {

    public interface Listener {
        void onConfirm();

        void onCancel();
    }

    private Listener listener;
    private final LinearLayout content;

    public ExitDialog(Context context) {
        super(context);
        // Must come before setContentView, since window features cannot be requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; for example, density 2.0 gives 32. The int cast truncates
        // fractions.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        TextView message = new TextView(context);
        message.setText("Close the ad now? You will not get the reward.");
        content.addView(message);
        // Framework button ids let the buttons be found by id.
        content.addView(button(context, android.R.id.button1, "Close", true));
        content.addView(button(context, android.R.id.button2, "Continue", false));
        setContentView(content);
        // Back key and touches outside do not close it.
        setCancelable(false);
    }

    private Button button(Context context, int id, String text, final boolean confirm) {
        Button button = new Button(context);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, so the dialog closes even when no listener is set.
                dismiss();
                if (listener == null) {
                    return;
                }
                if (confirm) {
                    listener.onConfirm();
                } else {
                    listener.onCancel();
                }
            }
        });
        return button;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * @param mode 0 竖屏, 1 横屏, 2 反向横屏 (与关闭按钮一致)
     */
    public void setOrientationMode(int mode) {
        // Any mode other than 1 or 2 is treated as portrait. Only the content is rotated, not the
        // window.
        content.setRotation(mode == 1 ? 90 : mode == 2 ? -90 : 0);
    }
}
