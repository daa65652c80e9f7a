/*
 * A JsonParcelable declaring no fields; its CREATOR companion is a JsonCreator for this class.
 */
package com.talderia.core.data

class StreamGoodsVoList() : JsonParcelable() {
    companion object CREATOR : JsonCreator<StreamGoodsVoList>(StreamGoodsVoList::class.java)
}
