/*
 * Mutable item holding a name, content, id and checked flag, all with defaults.
 */
package com.talderia.simple_order.data

data class InitDataBean (
    var name : String ="",
    var content : String ="",
    var isChecked : Boolean =false,
    var id : String =""
)
