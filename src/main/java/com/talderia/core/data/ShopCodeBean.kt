package com.talderia.core.data

class ShopCodeBean() : JsonParcelable() {
    /** the QR code picture's address */
    var qrcodeUrl: String? = null

    companion object CREATOR : JsonCreator<ShopCodeBean>(ShopCodeBean::class.java)
}
