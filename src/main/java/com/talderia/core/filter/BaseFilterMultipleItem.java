/*
 * Wraps a filter option in a list row of a given type, one of the five constants below, so a
 * multi-type adapter can pick a layout through getItemType. The row keeps its own display flags
 * and position, separate from the option's own checked state.
 */
package com.talderia.core.filter;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * 基础筛选多布局
 */
public class BaseFilterMultipleItem implements MultiItemEntity {
    /**
     * 头
     */
    public static final int TITLE = 1;
    /**
     * 内容
     */
    public static final int CONTENT = 2;


    /**
     * 输入内容,可以一次输入,一个字段
     */
    public final static int CONTENT_EDIT = 3;
    /**
     * 内容范围
     */
    public final static int CONTENT_RANGE = 4;
    /**
     * 内容选择
     */
    public final static int CONTENT_CHOOSE = 5;


    /**
     * Returned as is by getItemType; the constructors accept any int without checking it against
     * the constants.
     */
    private int itemType;
    private BaseFilterDataBean dataBean;
    private boolean isShowMore = false;
    /**
     * Public and -1 until a caller assigns it.
     */
    public int position = -1;
    @Deprecated
    private int childCount = -1;
    /**
     * Kept apart from the option's isChecked; nothing here keeps the two in step.
     */
    private boolean isChildCheck = false;

    public BaseFilterMultipleItem(int itemType, BaseFilterDataBean dataBean) {
        this.itemType = itemType;
        this.dataBean = dataBean;
    }

    public BaseFilterMultipleItem(int itemType, int childCount, BaseFilterDataBean dataBean) {
        this.itemType = itemType;
        this.dataBean = dataBean;
        this.childCount = childCount;

    }

    @Override
    public int getItemType() {
        return itemType;
    }

    public BaseFilterDataBean getDataBean() {
        return dataBean;
    }

    public void setDataBean(BaseFilterDataBean dataBean) {
        this.dataBean = dataBean;
    }

    public boolean isShowMore() {
        return isShowMore;
    }

    public void setShowMore(boolean showMore) {
        isShowMore = showMore;
    }

    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public boolean isChildCheck() {
        return isChildCheck;
    }

    public void setChildCheck(boolean childCheck) {
        isChildCheck = childCheck;
    }
}
