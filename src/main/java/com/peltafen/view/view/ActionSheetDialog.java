/*
 * Builds a bottom sheet dialog of tappable rows with a cancel row below. builder() inflates the
 * layout and creates the Dialog, so it must run before setCancelable, setCanceledOnTouchOutside or
 * show, which use the dialog and content container it sets. addSheetItem only queues items; show
 * turns the queue into rows each time it is called.
 */
package com.peltafen.view.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltafen.utils.utils.UIUtils;
import com.peltafen.view.R;

import java.util.ArrayList;
import java.util.List;

/** A sheet of choices at the bottom of the screen, with a cancel row under them. */
public class ActionSheetDialog {
    private final Context context;
    private Dialog dialog;
    private LinearLayout content;
    private final List<SheetItem> items = new ArrayList<>();

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    public ActionSheetDialog builder() {
        View view = View.inflate(context, R.layout.view_actionsheet, null);
        content = view.findViewById(R.id.lLayout_content);
        // The cancel row only dismisses; no item listener runs.
        view.findViewById(R.id.txt_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        // The transparent window background and bottom gravity, with full width and wrapped
        // height, place the layout as a sheet along the bottom edge.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    /** The listener gets the item's number, counted from 1. */
    public ActionSheetDialog addSheetItem(String name, SheetItemColor color, OnSheetItemClickListener listener) {
        items.add(new SheetItem(name, color, listener));
        return this;
    }

    public void show() {
        // Rows are rebuilt from scratch, so a second show after more addSheetItem calls lists
        // every queued item once.
        content.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            SheetItem item = items.get(i);
            // A 1-pixel divider goes between rows, none above the first.
            if (i > 0) {
                View line = new View(context);
                line.setBackgroundColor(Color.parseColor("#f0f0f0"));
                content.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            TextView textView = new TextView(context);
            textView.setText(item.name);
            textView.setTextSize(18);
            textView.setGravity(Gravity.CENTER);
            // The item's colour must be non-null, since its hex string is parsed here.
            textView.setTextColor(Color.parseColor(item.color.color));
            // Numbers start at 1, so the third row calls its listener with 3; the dialog is
            // dismissed before the listener runs.
            final int which = i + 1;
            textView.setOnClickListener(v -> {
                dialog.dismiss();
                item.listener.onClick(which);
            });
            // Each row is full width and 50dp tall.
            content.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIUtils.dip2px(context, 50)));
        }
        dialog.show();
    }

    private static class SheetItem {
        final String name;
        final SheetItemColor color;
        final OnSheetItemClickListener listener;

        SheetItem(String name, SheetItemColor color, OnSheetItemClickListener listener) {
            this.name = name;
            this.color = color;
            this.listener = listener;
        }
    }

    public enum SheetItemColor {
        Red("#FD4A2E");

        /**
         * A hex string handed to Color.parseColor when rows are built; Red is the only constant.
         */
        final String color;

        SheetItemColor(String color) {
            this.color = color;
        }
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }
}
