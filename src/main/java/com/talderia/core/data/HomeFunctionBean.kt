package com.talderia.core.data

/** One node of the user's permission tree. */
data class HomeFunctionBean(
    var code: String? = null,
    var name: String? = null,
    var childs: ArrayList<HomeFunctionBean>? = null
) : JsonParcelable() {
    companion object CREATOR : JsonCreator<HomeFunctionBean>(HomeFunctionBean::class.java)
}
