/*
 * Lists the data permissions fetched from the server as a checkable list, pre-checking those whose
 * ids arrive in the dataResourceIds extra, and returns the checked ones under selectPermssions
 * when confirm is pressed. The title's right button opens EmployeePermissionsTimeSetActivity with
 * the loaded list, after copying each permission's timeRange and day value out of two id-keyed
 * maps. Those maps start from intent extras and are replaced whenever refreshEvent receives an
 * EventHashMap on the main thread. The adapter is built before the request starts so that the
 * response can be handed to it, and taps toggle entries in the loaded list by adapter position.
 */
package com.talderia.simple_order.my.staff

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.data.EventHashMap
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.DataPermission
import com.uber.autodispose.AutoDispose

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SelectDataPermissionActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_select_role

    private var dataResourceIds: ArrayList<String>? = null
    private var adapter: SelectPermissionAdapter? = null
    private var selectPermssions = ArrayList<DataPermission>()
    /**
     * Reassigned to the server list on success; the tap handler indexes into it by adapter
     * position, so it must keep the same order as the adapter's data.
     */
    private var dataPermission = ArrayList<DataPermission>()
    /**
     * Keyed by permission id; it is null when the intent extra is missing, and then every copied
     * timeRange becomes null.
     */
    var dataPermissionMap: HashMap<String, Int>? = HashMap()
    var dataPermissionDayMap: HashMap<String, Int>? = HashMap()

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "数据权限"
        findViewById<TextView>(R.id.tv_right).text = "设置时间"
        findViewById<TextView>(R.id.tv_right).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_right).setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_7468F2))
        findViewById<TextView>(R.id.tv_right).setOnClickListener {
            // An id absent from a map sets that field to null, overwriting any earlier value on
            // the permission.
            dataPermission.forEach { permission ->
                permission.timeRange = dataPermissionMap?.get(permission.id)
                permission.dataPermissionDayMap = dataPermissionDayMap?.get(permission.id)
            }
            startActivity(
                Intent().putExtra("dataPermission", dataPermission).setClass(
                    this,
                    EmployeePermissionsTimeSetActivity::class.java
                )
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshEvent(event: EventHashMap) {
        // Both maps are replaced, not merged, so ids missing from the event lose their values at
        // the next time-set click.
        dataPermissionMap = event.map
        dataPermissionDayMap = event.dayMap

    }

    override fun initData() {
        super.initData()
        // A missing extra yields null, and the ?. lookups in the time-set click then return null.
        dataPermissionMap = intent.getSerializableExtra("dataPermissionMap") as HashMap<String, Int>?
        dataPermissionDayMap = intent.getSerializableExtra("dataPermissionDayMap") as HashMap<String, Int>?
    }

    override fun initView() {
        super.initView()
        dataResourceIds = intent?.getStringArrayListExtra("dataResourceIds")

        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            selectPermssions.clear()

            // If the request has not returned or has failed, the list is empty and an empty
            // selection is still returned with RESULT_OK.
            adapter?.data?.let {
                it.forEach { permission ->
                    if (permission.isChecked == true) {
                        selectPermssions.add(permission)
                    }
                }
            }
            setResult(
                RESULT_OK, Intent().apply {
                    putExtra("selectPermssions", selectPermssions)
                })
            finish()
        }

        // The adapter must exist before requestData, since the success callback reaches it only
        // through adapter?.
        initAdapter()
        requestData()

    }

    private fun requestData() {
        showLoadingDialog()
        rxManager.subscribe(MyRetrofit.create.getDataPermission()
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({ data ->
                hideLoadingDialog()
                dataPermission = data
                // Each item is compared with every pre-selected id; e.g. ids ["3","7"] against
                // items 1 to 5 check only item 3, and unmatched items keep whatever isChecked the
                // response carried.
                data?.forEach {
                    dataResourceIds?.forEach { dataId ->
                        if(it.id == dataId){
                            it.isChecked = true
                        }
                    }
                }
                adapter?.setNewData(dataPermission)
            }, { throwable ->
                hideLoadingDialog()
                ToastUtils.showToast(throwable.message)
            })
        )
    }

    private fun initAdapter() {
        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = LinearLayoutManager(mContext)
        adapter = SelectPermissionAdapter()
        findViewById<RecyclerView>(R.id.recyclerview).adapter = adapter
        adapter?.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.tv_check -> {
                    // A null isChecked counts as unchecked, so the first tap checks the item; the
                    // whole list is then redrawn.
                    dataPermission[position].isChecked = !(dataPermission[position].isChecked ?: false)
                    this.adapter?.notifyDataSetChanged()
                }
            }
        }

    }

    /**
     * Each row shows the permission name with a checked or unchecked icon at its right end and
     * reports taps on tv_check to the activity's child-click listener.
     */
    class SelectPermissionAdapter : BaseQuickAdapter<DataPermission, BaseViewHolder>(R.layout.item_check_box) {

        override fun convert(holder: BaseViewHolder, bean: DataPermission) {
            val tvCheck = holder.getView<TextView>(R.id.tv_check)
            tvCheck.text = bean.name

            if (bean.isChecked == true) {
                tvCheck.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    com.peltafen.common.utils.UIUtils.getResources().getDrawable(R.mipmap.icon_blue_checked),
                    null
                )
            } else {
                tvCheck.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    com.peltafen.common.utils.UIUtils.getResources().getDrawable(R.mipmap.icon_unchecked),
                    null
                )
            }
            holder.addOnClickListener(R.id.tv_check)
        }
    }
}
