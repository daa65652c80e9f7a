package com.talderia.core.listener;

import android.view.View;

/** An event (named by flag) on a list item's view. */
public interface OnItemEventListener<T> {
    void onItemEvent(View view, T item, int position, String flag);
}
