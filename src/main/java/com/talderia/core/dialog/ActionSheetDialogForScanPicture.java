/*
 * Builds a bottom action sheet: builder() inflates the layout, wires the cancel row and wraps the
 * view in a full-screen CommonDialog, and addSheetItem() queues labelled rows with a colour and
 * click callback. show() turns the queued SheetItems into TextView rows and then displays the
 * dialog, so builder() must run before show(). A row click reports its 1-based position to its
 * listener and then dismisses the dialog.
 */
package com.talderia.core.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltafen.utils.utils.UIUtils;
import com.talderia.core.R;
import com.talderia.core.utils.CastUtil;

import java.util.ArrayList;
import java.util.List;

public class ActionSheetDialogForScanPicture {
    /**
     * Must be an Activity, because builder() casts it when creating the dialog.
     */
    private Context mContext;
    private CommonDialog mCommonDialog;
    private TextView txt_cancel;
    private LinearLayout lLayout_content;
    private List<SheetItem> sheetItemList;
    private View mView;

    public ActionSheetDialogForScanPicture(Context context) {
        this.mContext = context;
    }

    /**
     * Each call inflates a fresh view and dialog, dropping any earlier ones held by this object.
     */
    public ActionSheetDialogForScanPicture builder() {
        // 获取Dialog布局
        mView = LayoutInflater.from(mContext).inflate(R.layout.view_actionsheet_for_purchase_scan_picture, null);

        // 获取自定义Dialog布局中的控件
        lLayout_content = (LinearLayout) mView.findViewById(R.id.lLayout_content);
        txt_cancel = (TextView) mView.findViewById(R.id.txt_cancel);
        mCommonDialog = new CommonDialog.Builder((Activity) CastUtil.cast(mContext))
                .setContentView(mView)
                .setWindowWidth(WindowManager.LayoutParams.MATCH_PARENT)
                .setWindowHeight(WindowManager.LayoutParams.MATCH_PARENT)
                .setFocusable(true)
                .create();

        // Cancel dismisses the dialog, the same as dismiss() and item clicks.
        txt_cancel.setOnClickListener(v -> {
            //关闭dialog
            if (mCommonDialog != null) {
                mCommonDialog.dismiss();
            }
        });
        return this;
    }

    /**
     * @param strItem  条目名称
     * @param color    条目字体颜色
     * @param listener 条目点击回调
     */
    public ActionSheetDialogForScanPicture addSheetItem(String strItem, SheetItemColor color,
                                                        ActionSheetDialogForScanPicture.OnSheetItemClickListener listener) {
        // Created lazily on the first add; rows keep insertion order and duplicates are kept.
        if (sheetItemList == null) {
            sheetItemList = new ArrayList<SheetItem>();
        }
        sheetItemList.add(new SheetItem(strItem, color, listener));
        return this;
    }

    /**
     * 设置条目布局
     */
    private void setSheetItems() {
        // Clearing first keeps a second show() from appending the rows again.
        lLayout_content.removeAllViews();
        // With no items the sheet shows only the cancel row.
        if (sheetItemList == null || sheetItemList.size() <= 0) {
            return;
        }

        int size = sheetItemList.size();

        // 循环添加条目
        for (int i = 1; i <= size; i++) {
            SheetItem sheetItem = sheetItemList.get(i - 1);
            String strItem = sheetItem.name;
            SheetItemColor color = sheetItem.color;
            OnSheetItemClickListener itemClickListener = sheetItem.itemClickListener;

            TextView textView = new TextView(mContext);
            textView.setText(strItem);
            textView.setTextSize(18);
            textView.setGravity(Gravity.CENTER);

            // One item gets all four corners rounded; otherwise the first row is rounded on top,
            // the last on the bottom and rows between stay square, so the stack reads as one card.
            if (size == 1) {
                textView.setBackgroundResource(R.drawable.shape_12radius_white);
            } else {
                if (i == 1) {
                    textView.setBackgroundResource(R.drawable.shape_12radius_white_top);
                } else if (i < size) {
                    textView.setBackgroundResource(R.color.white);
                } else {
                    textView.setBackgroundResource(R.drawable.shape_white_bottom_12);
                }
            }

            // 字体颜色
            textView.setTextColor(Color.parseColor(color != null ? color.getName() : "#FF333333"));

            // 高度
            float scale = mContext.getResources().getDisplayMetrics().density;
            // Converts 55 dp to pixels with rounding, e.g. density 2.75 gives 151.25 + 0.5 =
            // 151.75, truncated to 151 px.
            int height = (int) (55 * scale + 0.5f);
            textView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, height));

            final int index = i;
            // The callback runs before the dismiss, so it sees the dialog still showing.
            textView.setOnClickListener(v -> {
                itemClickListener.onClick(index);
                mCommonDialog.dismiss();
            });
            // 条目之间的分割线
            if (i != 1) {
                View view = new View(mContext);
                view.setBackgroundColor(Color.parseColor("#f0f0f0"));
                lLayout_content.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UIUtils.dip2px(mContext, 0.5f)));
            }
            lLayout_content.addView(textView);
        }
    }

    /**
     * Rows are rebuilt from the list on every call, so items added after a show appear on the next
     * one.
     */
    public void show() {
        // 添加条目
        setSheetItems();
        // 显示对话框
        mCommonDialog.show();
    }

    /**
     * Reports false until builder() has created the dialog.
     */
    public boolean isShowing() {
        if(mCommonDialog != null){
            return mCommonDialog.isShowing();
        }
        return false;
    }

    public void dismiss() {
        if (mCommonDialog != null) {
            mCommonDialog.dismiss();
        }
    }

    public class SheetItem {
        String name;
        OnSheetItemClickListener itemClickListener;
        SheetItemColor color;

        public SheetItem(String name, SheetItemColor color,
                         OnSheetItemClickListener itemClickListener) {
            this.name = name;
            this.color = color;
            this.itemClickListener = itemClickListener;
        }
    }

    public enum SheetItemColor {
        Blue("#037BFF"), Red("#FD4A2E");

        private String name;

        private SheetItemColor(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Enum constants are shared, so this changes the colour for every sheet that uses the
         * constant afterwards.
         */
        public void setName(String name) {
            this.name = name;
        }
    }

    public interface OnSheetItemClickListener {
        /**
         * which is the 1-based position of the clicked row.
         */
        void onClick(int which);
    }
}
