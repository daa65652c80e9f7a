/*
 * Applies one page of search results to the adapter: a first page replaces the data and later
 * pages are appended. pageNo advances only after a successful, non-empty page. In batch print mode
 * the selection state is rebuilt after each page.
 */
package com.talderia.simple_order.order

import com.talderia.core.data.SimpleOrderBean

/**
 * 开始搜索数据
 */
internal class SimpleGdOrderActivitySearchData1(
    private val isFirst: Boolean,
    private val activity: SimpleGdOrderActivity
) :
    (List<SimpleOrderBean?>?, Boolean) -> Unit {
    override fun invoke(t: List<SimpleOrderBean?>?, isSuccess: Boolean) {
        val mAdapter = activity.mAdapter
        //根据返回的数据判断是否还有下一页
        if (t.isNullOrEmpty()) {
            if (isFirst) {
                mAdapter.setNewData(null)
            } else {
                mAdapter.isEnableLoadMore = false
            }
        } else {
            if (isFirst) {
                mAdapter.setNewData(t)
            } else {
                mAdapter.addData(t)
            }
            // Rows returned with isSuccess false are still shown, but no further page is offered.
            if (!isSuccess) {
                mAdapter.isEnableLoadMore = false
            } else {
                mAdapter.loadMoreComplete()
                //请求下一页
                activity.pageNo++
            }
        }
        // 批量打印模式下：恢复勾选状态并刷新全选与底部数量
        if (activity.isBatchPrintMode) {
            // Checks are restored from the saved map before the select-all state and the bottom
            // count are recalculated.
            mAdapter.restoreBatchChecksFromMap()
            activity.syncBatchPrintPageSelectAllState()
            activity.refreshBatchPrintBottomNum()
        }
    }

}
