/*
 * Search callback whose onSearchBack receives the edited text and ignores it, so no search result
 * triggers any action here.
 */
package com.talderia.simple_order.order

import com.talderia.core.utils.SearchUtil

class SimpleSaleOrderPlaceOrderFragmentInitEditTextChanged13
    : SearchUtil.SearchBack {
    override fun onSearchBack(editData: String) {
        //搜索结果无需处理
    }
}
