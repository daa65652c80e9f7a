/*
 * A JsonParcelable declaring no fields; its CREATOR companion is a JsonCreator for this class.
 */
package com.talderia.core.data

class SizeStock() : JsonParcelable() {
    companion object CREATOR : JsonCreator<SizeStock>(SizeStock::class.java)
}
