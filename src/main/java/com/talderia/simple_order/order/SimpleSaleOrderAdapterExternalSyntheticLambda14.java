/*
 * A click listener that stores the adapter, an EditText, the product, the view holder and the
 * row's item view, and hands each click to the static SimpleSaleOrderAdapter.onSaleOrderClick14.
 */
package com.talderia.simple_order.order;

import android.view.View;
import android.widget.EditText;
import com.chad.library.adapter.base.BaseViewHolder;
import com.talderia.core.data.ProductBean;

public final class SimpleSaleOrderAdapterExternalSyntheticLambda14 implements View.OnClickListener {
    public final SimpleSaleOrderAdapter simpleSaleOrderAdapter;
    public final EditText editText;
    public final ProductBean productBean;
    public final BaseViewHolder baseViewHolder;
    public final View itemView;

    public SimpleSaleOrderAdapterExternalSyntheticLambda14(SimpleSaleOrderAdapter simpleSaleOrderAdapter, EditText editText, ProductBean productBean, BaseViewHolder baseViewHolder, View itemView) {
        this.simpleSaleOrderAdapter = simpleSaleOrderAdapter;
        this.editText = editText;
        this.productBean = productBean;
        this.baseViewHolder = baseViewHolder;
        this.itemView = itemView;
    }

    /**
     * The fields are final and set once, so every click sees the row objects that existed when the
     * listener was built; the clicked view is passed last.
     */
    @Override
    public final void onClick(View view) {
        SimpleSaleOrderAdapter.onSaleOrderClick14(this.simpleSaleOrderAdapter, this.editText, this.productBean, this.baseViewHolder, this.itemView, view);
    }
}
