/*
 * Shows the top-level categories with their children and lets the user add, rename, delete and
 * drag-reorder them through server calls. initView wires the adapter and the drag helper first,
 * then loads the list. Edit, delete and sort each call the server, then reload through
 * getClassifyDataList, and also post a RefreshClassifyDataEvent on EventBus. The adapter, the drag
 * callback and the loader all work on the same classifyDataList instance. addClassifyDataList is a
 * separate list of id/name copies that is handed to AddClassifyDialog.
 */
package com.talderia.simple_order.classify

import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.data.ClassifyData
import com.talderia.core.data.RefreshClassifyDataEvent
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.RecyclerViewUtil
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.view.AddManagerDialog
import com.uber.autodispose.AutoDispose
import org.greenrobot.eventbus.EventBus
import java.util.Collections

/**
 * 分类配置页面
 */
class ClassifyConfigActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_classify_config

    override fun initView() {
        super.initView()

        findViewById<TextView>(R.id.tv_title).text = "分类配置"

        // The adapter and the touch helper must exist before the load, because the loader
        // refreshes the view through the adapter reference.
        initRecyclerView()
        initListener()

        getClassifyDataList()
    }

    private var firstLevelClassifyAdapter: FirstLevelClassifyAdapter1? = null
    private var firstLevelClassifyItemTouchHelper: ItemTouchHelper? = null
    /**
     * Rebuilt on each successful load: a fixed first entry with id "-100", then one copy per
     * top-level category holding only its id and name.
     */
    private val addClassifyDataList = ArrayList<ClassifyData>()
    private fun initRecyclerView() {
        // The adapter gets the classifyDataList instance itself, so that list is only changed in
        // place and never reassigned.
        firstLevelClassifyAdapter = FirstLevelClassifyAdapter1(this, classifyDataList)

        // The position indexes classifyDataList directly; this is correct only while the list
        // order matches the adapter order, which onMove keeps in step.
        firstLevelClassifyAdapter?.setOnItemClickListener { view, position ->
            val classifyData = classifyDataList[position]
            when (view.id) {
                R.id.iv_first_level_edit -> {
                    // A null id or name becomes an empty string, and that empty value still goes
                    // to the dialog and to the server call.
                    editEnsure(classifyData.id ?: "", classifyData.name ?: "")
                }
                R.id.iv_first_level_delete -> {
                    deleteEnsure(classifyData.id ?: "")
                }
            }
        }

        // If a parent has null children, classifyData is null and both actions receive empty
        // strings; get throws if childPosition is out of range.
        firstLevelClassifyAdapter?.setOnChildItemClickListener { view, parentPosition, childPosition ->
            val classifyData = classifyDataList[parentPosition].children?.get(childPosition)

            when (view.id) {
                R.id.iv_second_level_edit -> {
                    editEnsure(classifyData?.id ?: "", classifyData?.name ?: "")
                }
                R.id.iv_second_level_delete -> {
                    deleteEnsure(classifyData?.id ?: "")
                }
            }
        }

        // Long-press drag is turned off in the callback, so a drag starts only when the adapter
        // reports one through this listener.
        firstLevelClassifyAdapter?.setOnDragStartListener {
            firstLevelClassifyItemTouchHelper?.startDrag(it)
        }

        RecyclerViewUtil.initRecyclerView(
            findViewById(R.id.rv_list),
            firstLevelClassifyAdapter!!,
            LinearLayoutManager(this)
        )

        firstLevelClassifyItemTouchHelper =
            ItemTouchHelper(object : ItemTouchHelper.Callback() {

                // -1 means no drag is in progress. The first onMove of a gesture sets it, and
                // clearView resets it.
                private var startPosition = -1
                // Snapshot of the order before the drag, so that clearView can read the sort value
                // that used to sit in the drop slot.
                private val oldClassifyDataList = ArrayList<ClassifyData>()

                override fun getMovementFlags(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                ): Int {
                    // Only vertical dragging is allowed; swipeFlags of 0 turns swiping off.
                    val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
                    val swipeFlags = 0
                    return makeMovementFlags(dragFlags, swipeFlags)
                }

                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder,
                ): Boolean {
                    val fromPosition: Int = viewHolder.getAdapterPosition()
                    val toPosition = target.adapterPosition
                    // The snapshot is taken only on the first move of a gesture; later moves in
                    // the same gesture only swap.
                    if (startPosition == -1) {
                        startPosition = fromPosition
                        oldClassifyDataList.clear()
                        oldClassifyDataList.addAll(classifyDataList)
                    }
                    // Each move swaps neighbours. Dragging from 0 to 2 swaps (0,1) and then (1,2),
                    // so the item ends at 2 and the other two each shift up by one.
                    Collections.swap(classifyDataList, fromPosition, toPosition)
                    firstLevelClassifyAdapter?.notifyItemMoved(fromPosition, toPosition)
                    return true
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
                override fun isLongPressDragEnabled(): Boolean {
                    return false
                }

                override fun clearView(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder
                ) {
                    super.clearView(recyclerView, viewHolder)
                    // This is the final drop slot, or -1 if the holder is no longer bound.
                    val bindingAdapterPosition = viewHolder.bindingAdapterPosition
                    // A sort request is sent only when the item ended up somewhere other than
                    // where it started.
                    if (startPosition != -1 && bindingAdapterPosition != -1 && startPosition != bindingAdapterPosition) {
                        // With one item or none there is nothing to reorder, so the state is reset
                        // without a request or a refresh.
                        if (classifyDataList.size <= 1) {
                            startPosition = -1
                            return
                        }
                        // Example: A(sort "1"), B("2"), C("3"); dragging A to index 2 gives B, C,
                        // A, so id is A, beforeSort "1" and afterSort = old[2].sort "3".
                        val classifyData = classifyDataList[bindingAdapterPosition]
                        updateClassifyConfigSort(
                            classifyData.id ?: "",
                            classifyData.sort,
                            oldClassifyDataList[bindingAdapterPosition].sort
                        )
                        startPosition = -1
                        // Rebinds every row after the series of item moves.
                        firstLevelClassifyAdapter?.notifyDataSetChanged()
                    } else {
                        startPosition = -1
                        firstLevelClassifyAdapter?.notifyDataSetChanged()
                    }
                }
            })
        firstLevelClassifyItemTouchHelper?.attachToRecyclerView(findViewById(R.id.rv_list))
    }

    private fun initListener() {
        findViewById<TextView>(R.id.tv_add).setOnClickListener {
            // Passes the shared option list; the lambda reloads the categories when the dialog
            // invokes it.
            AddClassifyDialog(this, addClassifyDataList) {
                getClassifyDataList()
            }.show()
        }
    }

    /**
     * The main list, filled only by the loader, reordered in place by drag, and read by position
     * in the click handlers.
     */
    private val classifyDataList = ArrayList<ClassifyData>()

    /**
     * 获取顶级分类集合数据
     */
    private fun getClassifyDataList(callback: ((Boolean) -> Unit)? = null) {
        showLoadingDialog()
        // A single page of 9999 is requested so the whole list arrives in one call.
        val map = HashMap<String, Any>()
        map["pageNo"] = 1
        map["pageSize"] = 9999
        map["tenantId"] = MUserManager.getTenantId()
        // AutoDispose ties the subscription to scopeProvider, so the result is not delivered after
        // that scope ends.
        rxManager.subscribe(
            MyRetrofit.create.getClassifyDataList(map).compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ it ->
                    addClassifyDataList.clear()
                    addClassifyDataList.add(ClassifyData("-100", "/", null, null, null, null, false, true))
                    // A null or empty response leaves only the fixed first entry.
                    if (!it.isNullOrEmpty()) {
                        addClassifyDataList.addAll(it.map { it ->
                            ClassifyData(it.id,it.name,null,null,null,null,false,false)
                        })
                    }

                    classifyDataList.clear()

                    // A null response empties the list; every loaded category is marked as
                    // expanded before it is shown.
                    it?.forEach { it: ClassifyData ->
                        it.isExpandLocal = true
                        classifyDataList.add(it)
                    }
                    firstLevelClassifyAdapter?.notifyDataSetChanged()
                    hideLoadingDialog()
                    // The callback runs only after the list and the adapter are updated, so
                    // callers read fresh data.
                    callback?.invoke(true)
                }, {
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                    // On failure neither list is touched, so the previous content stays on screen.
                    callback?.invoke(false)
                })
        )
    }

    /**
     * 编辑分类
     * @param id 分类id
     */
    private fun editEnsure(id: String, currentName: String) {
        val dialog = AddManagerDialog(mContext)
        // The dialog opens with the current name filled in.
        dialog.setContent(currentName)

        dialog.showDialog(0, "编辑分类") { content ->
            updateClassifyData(id, content)
        }
    }

    private fun updateClassifyData(id: String, name: String) {
        showLoadingDialog()
        val map = HashMap<String, Any>()
        map["id"] = id
        map["name"] = name
        rxManager.subscribe(
            MyRetrofit.create.updateClassifyData(map).compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    // The loading dialog stays open here and is closed by the reload it starts.
                    getClassifyDataList { success ->
                        if (success) {
                            // Only top-level entries are searched, so the event is posted only
                            // when the edited id belongs to a top-level category.
                            val newClassifyData = classifyDataList.firstOrNull {
                                !it.id.isNullOrEmpty() && it.id == id
                            }
                            if (newClassifyData != null) {
                                // The event maps the id to the freshly loaded object.
                                EventBus.getDefault().post(
                                    RefreshClassifyDataEvent(
                                        3,
                                        listOf(),
                                        hashMapOf(Pair(id, newClassifyData))
                                    )
                                )
                            }
                        }
                    }
                }, {
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                })
        )
    }

    /**
     * 删除分类
     * @param id 分类id
     */
    private fun deleteEnsure(id: String) {
        PSMsgDialog(this)
            .setTitle("删除确认")
            .setMsg("请确认是否继续删除")
            .setLeft("取消")
            .setRight("确认")
            .setBtnOkListener(object : BtnMsgOkListener {
                override fun onBtnOkClick() {
                    deleteClassifyData(id)
                }
            })
            .show()
    }

    private fun deleteClassifyData(id: String) {
        showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.deleteClassifyData(id).compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    // The reload and the event start together; the event does not wait for the
                    // reload to finish.
                    getClassifyDataList()
                    EventBus.getDefault().post(
                        RefreshClassifyDataEvent(
                            2,
                            listOf(id)
                        )
                    )
                }, {
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                })
        )
    }

    /**
     * 分类配置排序
     */
    fun updateClassifyConfigSort(id: String, beforeSort: String?, afterSort: String?) {
        showLoadingDialog()
        // The values are typed Any? because either sort value can be null.
        val map = HashMap<String, Any?>()
        map["id"] = id
        map["beforeSort"] = beforeSort
        map["afterSort"] = afterSort
        rxManager.subscribe(
            MyRetrofit.create.updateClassifyConfigSort(map as Map<String, Any>).compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({
                    // On success the list is reloaded so the local sort values match the server.
                    hideLoadingDialog()
                    ToastUtils.showToast("更新排序成功")
                    EventBus.getDefault().post(
                        RefreshClassifyDataEvent(4)
                    )
                    getClassifyDataList()
                }, {
                    // The local list was already reordered by the drag, so reloading brings the
                    // server's order back on screen.
                    ToastUtils.showToast(it.message)
                    getClassifyDataList()
                })
        )
    }
}
