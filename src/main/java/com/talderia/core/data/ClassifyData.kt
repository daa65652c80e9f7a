package com.talderia.core.data

/**
 * @description 分类
 */
data class ClassifyData(
    var id: String? = null,
    var name: String? = null,
    var parentId:String? = null,
    var parentName:String? = null,
    var sort:String? = null,
    var children:MutableList<ClassifyData?>? = null,


    /**本地字段 */
    var isExpandLocal:Boolean = false,
    var isSelectedLocal:Boolean = false,//选中
)
