/*
 * Binds each of the account's shops to a row that shows the shop's name, with the current-shop
 * marker's visibility set from the item's current flag.
 */
package com.peltafen.login.login

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.login.R
import com.talderia.core.data.TenantListBean

/** The shops of the account, the current one marked. */
class TenantAdapter : BaseQuickAdapter<TenantListBean, BaseViewHolder>(R.layout.login_item_shop) {
    override fun convert(holder: BaseViewHolder, item: TenantListBean) {
        // current is nullable, so comparing it with true counts null as false.
        holder.setText(R.id.tv_name, item.tenantName)
            .setGone(R.id.tv_current, item.current == true)
    }
}
