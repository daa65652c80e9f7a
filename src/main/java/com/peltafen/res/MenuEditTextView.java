/*
 * Builds a horizontal row in code: a title on the left, then a borderless single-line field that
 * fills the remaining width and right-aligns its text. The title and hint are read from the XML
 * attributes when the view is constructed. The setters change those same child views afterwards,
 * and getText reads what is currently in the field.
 */
package com.peltafen.res;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltafen.view.R;

/** A menu row with an input: title on the left, the field on the right. XML: app:menuTitle and android:hint. */
public class MenuEditTextView extends LinearLayout {
    private final TextView tvTitle;
    private final EditText etContent;

    public MenuEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        tvTitle = new TextView(context);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tvTitle.setTextColor(Color.parseColor("#333333"));
        addView(tvTitle);
        etContent = new EditText(context);
        etContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        etContent.setTextColor(Color.parseColor("#333333"));
        // With no background the field shows no underline and blends into the row.
        etContent.setBackground(null);
        etContent.setSingleLine(true);
        etContent.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // A width of 0 with a weight of 1 makes the field take whatever width the title leaves.
        addView(etContent, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // The attributes are read once here, and the TypedArray is recycled right after reading.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MenuEditTextView);
        tvTitle.setText(a.getString(R.styleable.MenuEditTextView_menuTitle));
        etContent.setHint(a.getString(R.styleable.MenuEditTextView_android_hint));
        a.recycle();
    }

    public void setMenuText(String title) {
        tvTitle.setText(title);
    }

    public void setHintText(String hint) {
        etContent.setHint(hint);
    }

    public void setMaxLength(int maxLength) {
        // This replaces every filter on the field with this one limit, so any filter set earlier
        // is dropped.
        etContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public void setInputTypeIsNumber(boolean isNumber) {
        // TYPE_CLASS_NUMBER without flags accepts only whole numbers: no sign and no decimal
        // point.
        etContent.setInputType(isNumber ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
    }

    public String getText() {
        return etContent.getText().toString();
    }

    public void setText(String text) {
        etContent.setText(text);
    }
}
