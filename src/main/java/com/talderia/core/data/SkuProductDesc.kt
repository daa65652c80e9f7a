/*
 * A JsonParcelable declaring no fields; its CREATOR companion is a JsonCreator for this class.
 */
package com.talderia.core.data

class SkuProductDesc() : JsonParcelable() {
    companion object CREATOR : JsonCreator<SkuProductDesc>(SkuProductDesc::class.java)
}
