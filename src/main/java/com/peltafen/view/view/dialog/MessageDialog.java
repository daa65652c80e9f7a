/*
 * Wraps a Dialog built from a message layout whose title, message and two button texts are set
 * through chained setters. Both button listeners are kept in fields and read at click time, so
 * they can be set or changed before or after show. The constructor builds the whole dialog, so no
 * setup call is needed before show.
 */
package com.peltafen.view.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.peltafen.view.R;

/**
 * A message with a title and two buttons. Each button closes the dialog, then calls its listener.
 * {@link #tv_link} is a hidden line under the message for the caller to fill (e.g. with links).
 */
public class MessageDialog {
    private final Dialog dialog;
    private final TextView tvTitle;
    private final TextView tvMsg;
    private final TextView btnLeft;
    private final TextView btnRight;
    /**
     * Public so callers can fill it and change its visibility directly; nothing here writes to it
     * after the lookup.
     */
    public final TextView tv_link;
    private View.OnClickListener leftListener;
    private View.OnClickListener rightListener;

    public MessageDialog(Context context) {
        View view = View.inflate(context, R.layout.view_dialog_message, null);
        tvTitle = view.findViewById(R.id.tv_title);
        tvMsg = view.findViewById(R.id.tv_msg);
        tv_link = view.findViewById(R.id.tv_link);
        btnLeft = view.findViewById(R.id.btn_left);
        btnRight = view.findViewById(R.id.btn_right);
        dialog = new Dialog(context);
        // The title feature is turned off before setContentView, as the platform requires window
        // features to be requested before content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // The transparent window background lets only the layout's own background show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        btnLeft.setOnClickListener(v -> {
            dialog.dismiss();
            // A null listener leaves the button as a plain close button.
            if (leftListener != null) leftListener.onClick(v);
        });
        btnRight.setOnClickListener(v -> {
            dialog.dismiss();
            if (rightListener != null) rightListener.onClick(v);
        });
    }

    public MessageDialog setTitle(String title) {
        tvTitle.setText(title);
        return this;
    }

    public MessageDialog setMsg(String msg) {
        tvMsg.setText(msg);
        return this;
    }

    /** Gravity of the message text, an android.view.Gravity value (3 = left). */
    public MessageDialog setMsgGrivaty(int gravity) {
        tvMsg.setGravity(gravity);
        return this;
    }

    public MessageDialog setLeft(String text) {
        btnLeft.setText(text);
        return this;
    }

    public MessageDialog setRight(String text) {
        btnRight.setText(text);
        return this;
    }

    public MessageDialog setBtnLeftListener(View.OnClickListener listener) {
        leftListener = listener;
        return this;
    }

    public MessageDialog setBtnRightListener(View.OnClickListener listener) {
        rightListener = listener;
        return this;
    }

    public MessageDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public void show() {
        dialog.show();
    }
}
