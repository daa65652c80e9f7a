package com.peltafen.common.base;

import android.content.Context;
import android.view.View;

import com.chad.library.adapter.base.BaseViewHolder;

/**
 * A list row's holder that shows one item: adapters hand the item to {@link #setData}, and each holder draws it in
 * {@link #refreshView}.
 */
public abstract class BaseHolder<T> extends BaseViewHolder {

    protected Context mContext;

    public BaseHolder(View view) {
        super(view);
        mContext = view.getContext();
    }

    public void setData(T data) {
        refreshView(data);
    }

    public void refreshView(T data) {
    }
}
