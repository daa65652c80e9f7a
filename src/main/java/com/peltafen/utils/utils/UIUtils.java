/*
 * Static helpers for Android views: dp-to-pixel conversion, resource lookups, screen size, layout
 * inflation and bolding a tab's title; each reads from the Context passed in and keeps no state.
 */
package com.peltafen.utils.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

public class UIUtils {

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 10dp at
        // density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dip2px(Context context, int dp) {
        return dip2px(context, (float) dp);
    }

    public static int getColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    /** The dimension in whole pixels. */
    public static int getDimens(Context context, int dimenId) {
        return context.getResources().getDimensionPixelSize(dimenId);
    }

    public static Drawable getDrawable(Context context, int drawableId) {
        return ContextCompat.getDrawable(context, drawableId);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static View inflate(Context context, int layoutId) {
        // With a null root the layout's own root layout params are not applied, so the caller
        // supplies them when adding the view.
        return View.inflate(context, layoutId, null);
    }

    /** The selected tab's title is bold, the others normal. */
    public static void updateTabView(TabLayout.Tab tab, boolean selected) {
        if (tab == null) return;
        ViewGroup tabView = tab.view;
        // Only direct children of the tab view are checked, so a TextView nested deeper, as in a
        // custom tab view, keeps its typeface.
        for (int i = 0; i < tabView.getChildCount(); i++) {
            View child = tabView.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            }
        }
    }
}
