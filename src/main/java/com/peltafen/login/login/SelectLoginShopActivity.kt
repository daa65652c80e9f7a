package com.peltafen.login.login

import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.base.BaseActivity
import com.peltafen.login.R
import com.talderia.core.data.LoginResultBean
import com.talderia.core.data.UserInfoBean

/**
 * Lists the shops of an account that belongs to several and hands the one tapped back to
 * [LoginBaseActivity], with its status (1 shop, 2 house: a user from source 3 is a shop's) and the login type.
 */
class SelectLoginShopActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.login_activity_select_shop
    }

    override fun initView() {
        super.initView()
        val adapter = object : BaseQuickAdapter<UserInfoBean, BaseViewHolder>(R.layout.login_item_shop) {
            override fun convert(holder: BaseViewHolder, item: UserInfoBean) {
                holder.setText(R.id.tv_name, item.tenantName).setGone(R.id.tv_current, false)
            }
        }
        adapter.setNewData(intent.getParcelableExtra<LoginResultBean>("userInfo")?.userList)
        adapter.setOnItemClickListener { _, _, i ->
            val user = adapter.data[i]
            setResult(RESULT_OK, Intent()
                .putExtra("userinfo", user)
                .putExtra("status", if (user.userSource == 3) 1 else 2)
                .putExtra("type", intent.getIntExtra("type", 0)))
            finish()
        }
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(mContext)
        recyclerView.adapter = adapter
    }
}
