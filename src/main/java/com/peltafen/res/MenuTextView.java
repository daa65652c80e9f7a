/*
 * Builds a horizontal row in code: a title on the left, a grey right-aligned value that fills the
 * free width, and a right arrow at the end. The title and value are read from the XML attributes
 * when the view is constructed. The setters and getters act on those same child views afterwards.
 */
package com.peltafen.res;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltafen.utils.utils.UIUtils;
import com.peltafen.view.R;

/**
 * A menu row: title on the left, value on the right, then an arrow. XML: app:menuTitle and
 * android:text.
 */
public class MenuTextView extends LinearLayout {
    private final TextView tvTitle;
    private final TextView tvContent;
    private final ImageView ivArrow;

    public MenuTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        tvTitle = new TextView(context);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tvTitle.setTextColor(Color.parseColor("#333333"));
        addView(tvTitle);
        tvContent = new TextView(context);
        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tvContent.setTextColor(Color.parseColor("#666666"));
        tvContent.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // A width of 0 with a weight of 1 lets the value take the width left over by the title and
        // the arrow, so a long value stays between them.
        addView(tvContent, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        ivArrow = new ImageView(context);
        // The arrow is shown until hideArrow is called.
        ivArrow.setImageResource(R.drawable.view_ic_arrow_right);
        addView(ivArrow);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MenuTextView);
        tvTitle.setText(a.getString(R.styleable.MenuTextView_menuTitle));
        tvContent.setText(a.getString(R.styleable.MenuTextView_android_text));
        a.recycle();
    }

    public void setMenuTitle(String title) {
        tvTitle.setText(title);
    }

    public void setMenuIsBold(boolean bold) {
        // Only the title's typeface changes; the value keeps its own.
        tvTitle.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    /** Left and right inner spacing, in dp. */
    public void setMargin(int leftDp, int rightDp) {
        // Converts both dp values to pixels and sets only the row's left and right padding,
        // keeping its top and bottom padding as they are.
        setPadding(UIUtils.dip2px(getContext(), leftDp), getPaddingTop(), UIUtils.dip2px(getContext(), rightDp), getPaddingBottom());
    }

    public void hideArrow() {
        // GONE rather than INVISIBLE, so the arrow takes no space and the value can extend to the
        // row's end.
        ivArrow.setVisibility(View.GONE);
    }

    /**
     * This reads the max lines of the value, not of the title.
     */
    public int getMaxLines() {
        return tvContent.getMaxLines();
    }

    public void setMaxLines(int maxLines) {
        tvContent.setMaxLines(maxLines);
    }

    /**
     * Returns the value's text, not the title.
     */
    public String getText() {
        return tvContent.getText().toString();
    }

    public void setText(String text) {
        tvContent.setText(text);
    }
}
