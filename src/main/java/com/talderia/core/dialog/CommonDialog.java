/*
 * Builder collects a contentView and window settings, and create builds a fresh dialog from them
 * on each call, so one Builder can yield several dialogs. Settings left unset keep their defaults:
 * wrap-content size, centred with no offset, cancelable, focusable and the theme's own dim. show
 * is create followed by Dialog.show.
 */
package com.talderia.core.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.talderia.core.R;

/**
 * A dialog around a caller's view; the Builder sets the window's size, gravity, dim and focus.
 */
public class CommonDialog extends Dialog {

    /**
     * Private, so dialogs come only from Builder.create.
     */
    private CommonDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private View contentView;
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int gravity = Gravity.CENTER;
        private int x;
        private int y;
        /**
         * -1 means leave the dim alone. Any value from 0 up turns on FLAG_DIM_BEHIND with that
         * dimAmount, so 0.5f dims the screen behind to half.
         */
        private float outsideAlpha = -1f;
        private boolean focusable = true;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        public Builder setWindowWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setWindowHeight(int height) {
            this.height = height;
            return this;
        }

        /**
         * x and y offset the window from the edge or centre that gravity picks.
         */
        public Builder setGravity(int gravity, int x, int y) {
            this.gravity = gravity;
            this.x = x;
            this.y = y;
            return this;
        }

        /** Dim of what lies behind the dialog, 0 (none) to 1 (black). */
        public Builder setWindowOutsideAlpha(float alpha) {
            this.outsideAlpha = alpha;
            return this;
        }

        /** A window that is not focusable lets no keyboard in. */
        public Builder setFocusable(boolean focusable) {
            this.focusable = focusable;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public CommonDialog create() {
            CommonDialog dialog = new CommonDialog(context);
            // Window features must be requested before content is set; Android throws if this
            // comes after setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(contentView);
            dialog.setCancelable(cancelable);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(R.drawable.transparent);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = width;
                lp.height = height;
                lp.gravity = gravity;
                lp.x = x;
                lp.y = y;
                if (outsideAlpha >= 0) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    lp.dimAmount = outsideAlpha;
                }
                // The attributes object is edited in place and takes effect only once it is handed
                // back through setAttributes.
                window.setAttributes(lp);
                if (!focusable) {
                    // FLAG_NOT_FOCUSABLE also makes the window not touch-modal, so touches outside
                    // it reach the windows behind.
                    window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
            }
            return dialog;
        }

        public CommonDialog show() {
            CommonDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
