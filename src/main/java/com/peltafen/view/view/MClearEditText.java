/*
 * An EditText that uses its right compound drawable as a clear icon. Focus changes and text
 * changes both recompute whether the icon shows, a tap released over the icon empties the text,
 * and losing focus runs the mobile-number check.
 */
package com.peltafen.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.peltafen.utils.utils.ToastUtils;
import com.peltafen.view.R;

/**
 * An input with a clear button at its end, shown while it has focus and text. When it loses focus
 * holding text that is not an 11-digit mobile number, a toast says so (unless turned off).
 */
public class MClearEditText extends AppCompatEditText implements View.OnFocusChangeListener {
    private final Drawable clearDrawable;
    private boolean needShowErrorToast = true;

    public MClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearDrawable = ContextCompat.getDrawable(context, R.drawable.view_ic_clear);
        // Bounds are set once because setCompoundDrawables draws with the drawable's own bounds,
        // not its intrinsic size.
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        setClearIconVisible(false);
        // The view is its own focus listener; a caller's setOnFocusChangeListener would replace it
        // and stop both the icon updates and the check.
        setOnFocusChangeListener(this);
    }

    public boolean isNeedShowErrorToast() {
        return needShowErrorToast;
    }

    public void setNeedShowErrorToast(boolean needShowErrorToast) {
        this.needShowErrorToast = needShowErrorToast;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        String text = getText() == null ? "" : getText().toString();
        setClearIconVisible(hasFocus && text.length() > 0);
        // The check wants a 1 followed by ten digits: 12345678901 passes, 2345678901 and
        // 1234567890a fail.
        if (!hasFocus && needShowErrorToast && text.length() > 0 && !text.matches("^1\\d{10}$")) {
            ToastUtils.showToast(getContext(), "请输入正确的手机号");
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable end = getCompoundDrawables()[2];
        // Index 2 is the right drawable; the hit area runs from the end of the text area to the
        // inner right padding, where the icon sits.
        if (end != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() > getWidth() - getTotalPaddingRight()
                && event.getX() < getWidth() - getPaddingRight()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The null check covers calls made while the superclass constructor runs, before
        // clearDrawable is assigned.
        if (clearDrawable != null) setClearIconVisible(hasFocus() && text.length() > 0);
    }

    private void setClearIconVisible(boolean visible) {
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], visible ? clearDrawable : null, drawables[3]);
    }
}
