/*
 * A click listener that holds the values captured for one row (two EditTexts, the product, the
 * view holder, the adapter, a focus listener and an ImageView). It forwards each click, together
 * with the clicked view, to the static SimpleSaleOrderAdapter.onSaleOrderClick10. It has no logic
 * of its own, so the constructor's argument order and the forwarded call must stay aligned with
 * that method's parameter list.
 */
package com.talderia.simple_order.order;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import com.chad.library.adapter.base.BaseViewHolder;
import com.talderia.core.data.ProductBean;

public final class SimpleSaleOrderAdapterExternalSyntheticLambda10 implements View.OnClickListener {
    public final EditText editText;
    public final ProductBean productBean;
    public final EditText editText2;
    public final BaseViewHolder baseViewHolder;
    public final SimpleSaleOrderAdapter simpleSaleOrderAdapter;
    public final View.OnFocusChangeListener onFocusChangeListener;
    public final ImageView imageView;

    public SimpleSaleOrderAdapterExternalSyntheticLambda10(EditText editText, ProductBean productBean, EditText editText2, BaseViewHolder baseViewHolder, SimpleSaleOrderAdapter simpleSaleOrderAdapter, View.OnFocusChangeListener onFocusChangeListener, ImageView imageView) {
        this.editText = editText;
        this.productBean = productBean;
        this.editText2 = editText2;
        this.baseViewHolder = baseViewHolder;
        this.simpleSaleOrderAdapter = simpleSaleOrderAdapter;
        this.onFocusChangeListener = onFocusChangeListener;
        this.imageView = imageView;
    }

    /**
     * Arguments go out in the same order the constructor received them, with the clicked view
     * appended last.
     */
    @Override
    public final void onClick(View view) {
        SimpleSaleOrderAdapter.onSaleOrderClick10(this.editText, this.productBean, this.editText2, this.baseViewHolder, this.simpleSaleOrderAdapter, this.onFocusChangeListener, this.imageView, view);
    }
}
