package com.talderia.core.data

class ShopCodeBean() : JsonParcelable() {
    companion object CREATOR : JsonCreator<ShopCodeBean>(ShopCodeBean::class.java)
}
