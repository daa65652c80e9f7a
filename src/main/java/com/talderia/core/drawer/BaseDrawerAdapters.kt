/*
 * Row binding for drawer lists: the bindRow extension and several BaseQuickAdapter subclasses that
 * all use the coredialogs_item_drawer layout and differ in which text views they fill. Each
 * adapter gets lambdas that read text and selection from the item, so it keeps no selection state;
 * callers change their items and refresh the adapter. bindRow shows each given text view, fills
 * it, colours it accent or default by selection and toggles tv_select. Some adapters add more on
 * top of bindRow: a configured-row mark, a nested child list under opened rows, or indentation for
 * entries that are not groups.
 */
package com.talderia.core.drawer

import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.IExpandable
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.talderia.core.R

/**
 * The rows of BaseDrawerDialog's lists, one adapter per list shape; all use
 * coredialogs_item_drawer: a selected row shows tv_select and its texts in the accent colour.
 */
private fun BaseViewHolder.bindRow(selected: Boolean, vararg texts: Pair<Int, String>) {
    // Each pair is a view id and its text; every view passed is made visible, so views not passed
    // keep whatever visibility the layout or an earlier bind gave them.
    texts.forEach { (id, text) ->
        setGone(id, true)
        setText(id, text)
        setTextColor(id, ContextCompat.getColor(itemView.context,
            if (selected) R.color.color_7468F2 else R.color.color_333333))
    }
    // tv_select is visible only for a selected row.
    setGone(R.id.tv_select, selected)
}

/**
 * One content column; the lambdas are called again on every bind, so rows show the current state
 * of their items.
 */
class BaseDrawerAdapter<T>(
    private val itemContent: (T) -> String,
    private val itemIsSelect: (T) -> Boolean
) : BaseQuickAdapter<T, BaseViewHolder>(R.layout.coredialogs_item_drawer, null) {
    override fun convert(helper: BaseViewHolder, item: T) {
        helper.bindRow(itemIsSelect(item), R.id.tv_content to itemContent(item))
    }
}

/** Each row carries a title line above its content. */
class BaseDrawerTitleAdapter<T>(
    private val itemContent: (T) -> String,
    private val itemTitle: (T) -> String,
    private val itemIsSelect: (T) -> Boolean
) : BaseQuickAdapter<T, BaseViewHolder>(R.layout.coredialogs_item_drawer, null) {
    override fun convert(helper: BaseViewHolder, item: T) {
        // The title and content get the same colour from the row's selection.
        helper.bindRow(itemIsSelect(item), R.id.tv_title to itemTitle(item), R.id.tv_content to itemContent(item))
    }
}

/** Two columns. */
class BaseDrawerBisectAdapter<T>(
    private val itemContentLeft: (T) -> String,
    private val itemContentRight: (T) -> String,
    private val itemIsSelect: (T) -> Boolean
) : BaseQuickAdapter<T, BaseViewHolder>(R.layout.coredialogs_item_drawer, null) {
    override fun convert(helper: BaseViewHolder, item: T) {
        helper.bindRow(itemIsSelect(item), R.id.tv_content to itemContentLeft(item), R.id.tv_right to itemContentRight(item))
    }
}

/** Three columns. */
class BaseDrawerTrisectionAdapter<T>(
    private val itemContentLeft: (T) -> String,
    private val itemContentCenter: (T) -> String,
    private val itemContentRight: (T) -> String,
    private val itemIsSelect: (T) -> Boolean
) : BaseQuickAdapter<T, BaseViewHolder>(R.layout.coredialogs_item_drawer, null) {
    override fun convert(helper: BaseViewHolder, item: T) {
        helper.bindRow(itemIsSelect(item), R.id.tv_content to itemContentLeft(item),
            R.id.tv_center to itemContentCenter(item), R.id.tv_right to itemContentRight(item))
    }
}

/**
 * Rows already configured are marked 已配置 and greyed, as they cannot be chosen; with isDefault
 * they stay choosable and are marked 默认.
 */
class BaseDrawerConfigAdapter<T>(
    private val itemContent: (T) -> String,
    private val itemIsSelect: (T) -> Boolean,
    private val itemIsConfig: (T) -> Boolean,
    private val isDefault: Boolean = false
) : BaseQuickAdapter<T, BaseViewHolder>(R.layout.coredialogs_item_drawer, null) {
    override fun convert(helper: BaseViewHolder, item: T) {
        val config = itemIsConfig(item)
        helper.bindRow(itemIsSelect(item), R.id.tv_content to itemContent(item))
        // The mark is shown only for configured rows; its text is set either way.
        helper.setGone(R.id.tv_right, config)
        helper.setText(R.id.tv_right, if (isDefault) "默认" else "已配置")
        // Only configured rows without isDefault are greyed; this overrides the colour bindRow
        // just set, so a selected configured row shows tv_select but grey text.
        if (config && !isDefault) {
            helper.setTextColor(R.id.tv_content, ContextCompat.getColor(mContext, R.color.color_999999))
        }
    }
}

/**
 * Two levels: a row with children shows tv_more, and while it is opened (itemIsShowMoreDown) its
 * children are listed under it; a child tap reports the row and the child.
 */
class BaseDrawerLevel2Adapter<T, E>(
    private val itemContent: (T) -> String,
    private val itemIsSelect: (T) -> Boolean,
    private val itemIsShowMore: (T) -> Boolean,
    private val itemIsShowMoreDown: (T) -> Boolean,
    private val childData: (T) -> List<E>,
    private val childContent: (E) -> String,
    private val childIsSelect: (E) -> Boolean,
    private val itemChildClickListener: ((T?, E?) -> Unit)?
) : BaseQuickAdapter<T, BaseViewHolder>(R.layout.coredialogs_item_drawer, null) {
    override fun convert(helper: BaseViewHolder, item: T) {
        helper.bindRow(itemIsSelect(item), R.id.tv_content to itemContent(item))
        val down = itemIsShowMoreDown(item)
        // tv_more is shown for rows that have children; the arrow points up while the row is
        // opened.
        helper.setGone(R.id.tv_more, itemIsShowMore(item))
        helper.setText(R.id.tv_more, if (down) "▲" else "▼")
        val rvChild = helper.getView<RecyclerView>(R.id.rv_child)
        // Collapsed on every bind, so a recycled view from an opened row does not keep its child
        // list.
        rvChild.visibility = if (down) RecyclerView.VISIBLE else RecyclerView.GONE
        // Closed rows stop here and no child adapter is built.
        if (!down) return
        val children = childData(item)
        // A new child adapter is built on each bind of an opened row; children use the same row
        // layout and bindRow.
        val childAdapter = BaseDrawerAdapter(childContent, childIsSelect)
        childAdapter.setOnItemClickListener { _, _, position ->
            itemChildClickListener?.invoke(item, children[position])
            childAdapter.notifyDataSetChanged()
        }
        // A new layout manager is set on each bind together with the new adapter.
        rvChild.layoutManager = LinearLayoutManager(mContext)
        rvChild.adapter = childAdapter
        childAdapter.setNewData(children)
    }
}

/** Groups and their items in one list; an item that is not a group is indented. */
class BaseDrawerMultiAdapter<T : MultiItemEntity>(
    private val itemContent: (T) -> String,
    private val itemIsSelect: (T) -> Boolean
) : BaseQuickAdapter<T, BaseViewHolder>(R.layout.coredialogs_item_drawer, null) {
    override fun convert(helper: BaseViewHolder, item: T) {
        helper.bindRow(itemIsSelect(item), R.id.tv_content to itemContent(item))
        // A group (IExpandable) gets 0 left padding and any other entry gets dp_15 in pixels; the
        // padding is set on every bind, so recycled views reset, and the other three sides are
        // always 0.
        val indent = if (item is IExpandable<*>) 0 else mContext.resources.getDimensionPixelSize(R.dimen.dp_15)
        helper.getView<TextView>(R.id.tv_content).setPadding(indent, 0, 0, 0)
    }
}
