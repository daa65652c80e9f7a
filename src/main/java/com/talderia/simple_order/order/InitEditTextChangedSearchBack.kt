/*
 * A search callback whose onSearchBack ignores the text it receives.
 */
package com.talderia.simple_order.order

import com.talderia.core.utils.SearchUtil

internal class InitEditTextChangedSearchBack : SearchUtil.SearchBack {
    override fun onSearchBack(editData: String) {
        // 搜索回调无需处理
    }
}
