/*
 * Mutable cost log entry holding before and after prices as strings, plus creator, source and spec
 * fields.
 */
package com.talderia.core.data

class ProductCostLogItem {
    var afterPrice : String?  = ""
    var beforePrice : String? = ""
    var content : String? = ""
    var createUser : String? = ""
    var gmtCreate : String? = ""
    var goodsName : String? = ""
    var manufacturerCode : String? = ""
    var remark : String? = ""
    var sourceId : String? = ""
    var sourceNo : String? = ""
    /**
     * The integer fields and specName default to null; the other strings default to empty.
     */
    var sourceType : Int? = null
    var specName : String? = null
    var specType : Int? = null
}
