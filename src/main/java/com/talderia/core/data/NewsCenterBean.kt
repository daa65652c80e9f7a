/*
 * Holds one record of text, time, type, status, third-party and optional store and employee
 * fields, all mutable and defaulted, so it can be built with no arguments and filled later.
 */
package com.talderia.core.data

data class NewsCenterBean(
    var title: String = "",
    var content: String = "",
    var id: String = "",
    var newsTime: String = "",
    var newsTimeStr: String = "",
    var month: String? = null,
    var newsType: Int = 0,
    var clickContent: String? = "",
    var readStatus: Int = 0,
    var scanImportNum: Int = 0,
    var thirdId: String = "",
    var thirdStatus: Int = 0,
    var beginTime:String="",
    var endTime:String="",
    var storeId: String? = null,
    var employeeId:String?= null
)
