/*
 * Shows a full-screen dialog where the user types a category name and picks its parent from the
 * given list. The row whose id is FIRST_LEVEL_CLASSIFY_ID stands for "no parent". show() marks the
 * default row, wires single-choice clicks, and on confirm validates the input, dismisses the
 * dialog and calls addClassifyData. addClassifyData posts the name and optional parentId, then on
 * success broadcasts RefreshClassifyDataEvent and passes the new id path to submitCallback. The
 * isSelectedLocal flags on the caller's list objects are the state shared between the adapter, the
 * click listener and the confirm check.
 */
package com.talderia.simple_order.classify

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.lifecycle.AndroidLifecycleScopeProvider
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.data.ClassifyData
import com.talderia.core.data.RefreshClassifyDataEvent
import com.talderia.core.dialog.CommonDialog
import com.talderia.core.utils.RecyclerViewUtil
import com.talderia.core.view.item_decoration.DividerItemDecorationData
import com.talderia.core.view.item_decoration.LinearDividerItemDecoration
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose
import org.greenrobot.eventbus.EventBus

/**
 * 新建分类的弹窗
 * @param classifyDataList 将下拉列表作为list传递进来
 * @param submitCallback 返回添加完成的分类id
 */
class AddClassifyDialog(
        private val activity: BaseActivity,
        private val classifyDataList: List<ClassifyData>,
        private val submitCallback: ((List<String>) -> Unit)? = null) {

    /**
     * A list entry with this id selects the top level, and this value is never sent as parentId.
     */
    companion object {
        //一级分类的id
        const val FIRST_LEVEL_CLASSIFY_ID = "-100"
    }

    /**
     * Each call builds a new view and resets the selection, writing the flags onto the caller's
     * ClassifyData objects.
     */
    fun show() {
        val contentView =
                LayoutInflater.from(activity).inflate(R.layout.dialog_add_classify, null)
        val close = contentView.findViewById<ImageView>(R.id.iv_close)
        val classifyName = contentView.findViewById<EditText>(R.id.et_classify_name)
        val recyclerView = contentView.findViewById<RecyclerView>(R.id.rv_list)
        val ensure = contentView.findViewById<TextView>(R.id.tv_ensure)
        val commonDialog = CommonDialog.Builder(activity)
                .setContentView(contentView)
                .setWindowWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setWindowHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setFocusable(true)
                .show()
        //默认选中一级分类
        classifyDataList.forEach {
            // Every item is reset here, so if no entry carries the sentinel id, nothing is
            // selected until the user taps a row.
            it.isSelectedLocal = it.id == FIRST_LEVEL_CLASSIFY_ID
        }
        //适配器
        val adapter = AddClassifyAdapter()
        //设置点击监听
        adapter.setOnItemClickListener { _, _, position ->
            adapter.data.forEachIndexed { index, classifyData ->
                classifyData.isSelectedLocal = position == index
            }
            // The whole list is refreshed because both the old and the new selected rows change.
            adapter.notifyDataSetChanged()
        }
        // The adapter holds the same objects as classifyDataList, so flags set by clicks are what
        // the confirm handler's firstOrNull finds.
        adapter.setNewData(classifyDataList)
        //初始化recycler
        RecyclerViewUtil.initRecyclerView(recyclerView, adapter, LinearLayoutManager(GlobalApplication.getContext()),
                LinearDividerItemDecoration(DividerItemDecorationData().apply {
                    setCommonParam(DividerItemDecorationData.Param().apply {
                        // The 0.5dp thickness is converted to pixels for this activity's density.
                        dividerThickness = UIUtils.dip2px(activity, 0.5f)
                        dividerColor = Color.parseColor("#EEEEEE")
                    })
                }))

        close.setOnClickListener { commonDialog.dismiss() }
        //点击确定按钮
        ensure.setOnClickListener {
            // The text is used as typed, without trimming, so only a completely empty field is
            // rejected.
            val trim = classifyName.text.toString()
            if (trim.isEmpty()) {
                ToastUtils.showToast("请输入分类名称")
                return@setOnClickListener
            }
            // The click handler selects at most one row, so this is the single chosen parent, or
            // null.
            val firstOrNull = classifyDataList.firstOrNull { it.isSelectedLocal }
            if (firstOrNull == null) {
                ToastUtils.showToast("请选择所属类别")
                return@setOnClickListener
            }
            // The dialog is closed before the request, so after a failure the user must open it
            // again.
            commonDialog.dismiss()
            //网络添加新的分类
            addClassifyData(if (firstOrNull.id == FIRST_LEVEL_CLASSIFY_ID) null else firstOrNull.id, trim)
        }
    }

    /**
     * 网络添加分类
     * @param parentClassifyId 父分类的id
     * @param classifyName 分类名称
     */
    private fun addClassifyData(parentClassifyId: String? = null, classifyName: String) {
        // Both subscribe callbacks hide this loading dialog again.
        activity.showLoadingDialog()
        // AutoDispose disposes the request when the activity reaches ON_DESTROY, so neither
        // callback runs after that.
        activity.rxManager.subscribe(
                MyRetrofit.create.addClassifyData(hashMapOf<String, Any>().apply {
                    if (parentClassifyId != null) {
                        put("parentId", parentClassifyId)
                    }
                    put("name", classifyName)
                }).compose(RxSchedulers.compose())
                        .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider
                                .from(activity, Lifecycle.Event.ON_DESTROY)))
                        .subscribe({
                            // The emitted value is taken as the new category id, and a null id
                            // becomes "".
                            activity.hideLoadingDialog()
                            ToastUtils.showToast("新建成功")
                            //发送通知更新分类的事件
                            EventBus.getDefault().post(RefreshClassifyDataEvent(1, listOf(it ?: "")))
                            //通知结果
                            if (parentClassifyId == null || parentClassifyId.isEmpty()) {
                                // For a top-level category the callback gets just the new id.
                                submitCallback?.invoke(listOf(it ?: ""))
                            } else {
                                // For a child, the path is parent then child: parent "12"
                                // returning "34" yields ["12", "34"].
                                submitCallback?.invoke(listOf(parentClassifyId,it ?: ""))
                            }
                        }, {
                            // On failure the throwable's message is shown, and neither the event
                            // nor the callback fires.
                            activity.hideLoadingDialog()
                            ToastUtils.showToast(it.message)
                        }))
    }

}
