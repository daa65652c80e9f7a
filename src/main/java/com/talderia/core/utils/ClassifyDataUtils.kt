/*
 * Flattens a list of category objects into BaseFilterMultipleItem rows and appends them to a list
 * the caller supplies. Name, id and children are read by type check for ClassifyMultiBean and
 * ClassifyData. For any other object they are read by reflection on declared fields, and every
 * failed read becomes null. Only items whose children resolve to a non-null list produce rows: a
 * row built with 1, then rows built with 2.
 */
package com.talderia.core.utils

import com.talderia.core.data.ClassifyData
import com.talderia.core.data.ClassifyMultiBean
import com.talderia.core.filter.BaseFilterDataBean
import com.talderia.core.filter.BaseFilterMultipleItem

/**
 * 分类数据处理工具类
 * 用于处理不同类型的分类数据并转换为BaseFilterMultipleItem列表
 */
object ClassifyDataUtils {
    
    /**
     * 处理分类数据并转换为BaseFilterMultipleItem列表
     *
     * @param classifyList 原始分类数据列表
     * @param targetList 目标列表，用于存放处理后的数据
     */
    fun processClassifyData(
        classifyList: List<Any>,
        targetList: MutableList<BaseFilterMultipleItem>
    ) {
        // 遍历原始数据
        classifyList.forEach { item ->
            val itemName = getItemName(item)
            val itemId = getItemId(item)
            val itemChildren = getItemChildren(item)
            
            // Items whose children are null or unreadable add nothing. An empty list still adds
            // the header row with a count of 0 plus the two fixed entries. Example: a parent with
            // 2 children appends 5 rows: the header carrying 2, 全部, the parent itself, then both
            // children.
            if (itemChildren != null) {
                // 添加父级分类
                targetList.add(
                    BaseFilterMultipleItem(
                        1,
                        itemChildren.size,
                        BaseFilterDataBean(itemName, itemId)
                    )
                )
                
                // 添加"全部"选项
                val allTitleBean = BaseFilterDataBean("全部", itemId, "", false, true).apply {
                    parentName = itemName
                }
                // The 全部 entry passes an empty string as its third argument, where the parent and
                // child entries pass an id.
                targetList.add(BaseFilterMultipleItem(2, allTitleBean))
                
                // 添加父级分类自身选项
                val allDataBean = BaseFilterDataBean(itemName, itemId, itemId, false, true).apply {
                    parentName = itemName
                }
                targetList.add(BaseFilterMultipleItem(2, allDataBean))
                
                // 添加子分类
                itemChildren.forEach { child ->
                    val childName = getItemName(child)
                    val childId = getItemId(child)
                    
                    // Children carry the parent's id second and their own id third, and a null
                    // child name or id is passed through unchanged.
                    val childBean = BaseFilterDataBean(childName, itemId, childId, false, true).apply {
                        parentName = itemName
                    }
                    targetList.add(BaseFilterMultipleItem(2, childBean))
                }
            }
        }
    }
    
    /**
     * 获取分类项名称
     */
    private fun getItemName(item: Any): String? {
        return when (item) {
            is ClassifyMultiBean -> item.name
            is ClassifyData -> item.name
            else -> {
                // 尝试通过反射获取name属性
                try {
                    // getDeclaredField sees only fields declared on the object's own class, not
                    // inherited ones. A missing field, a failed access or a non-String value all
                    // yield null.
                    val field = item.javaClass.getDeclaredField("name")
                    field.isAccessible = true
                    field.get(item) as? String
                } catch (e: Exception) {
                    null
                }
            }
        }
    }
    
    /**
     * 获取分类项ID
     */
    private fun getItemId(item: Any): String? {
        return when (item) {
            is ClassifyMultiBean -> item.id
            is ClassifyData -> item.id
            else -> {
                // 尝试通过反射获取id属性
                try {
                    val field = item.javaClass.getDeclaredField("id")
                    field.isAccessible = true
                    field.get(item) as? String
                } catch (e: Exception) {
                    null
                }
            }
        }
    }
    
    /**
     * 获取分类项子项
     */
    @Suppress("UNCHECKED_CAST")
    private fun getItemChildren(item: Any): List<Any>? {
        return when (item) {
            is ClassifyMultiBean -> item.children
            is ClassifyData -> item.children as? List<Any>
            else -> {
                // 尝试通过反射获取children属性，并去除其中的空项
                try {
                    val field = item.javaClass.getDeclaredField("children")
                    field.isAccessible = true
                    val children = field.get(item)
                    // Only this reflection path drops null elements. The typed branches above
                    // return their lists unfiltered, and a value that is not a list gives null.
                    when (children) {
                        is List<*> -> children.filterNotNull()
                        is ArrayList<*> -> children.filterNotNull() // 处理ArrayList
                        else -> null
                    }
                } catch (e: Exception) {
                    null
                }
            }
        }
    }
}
