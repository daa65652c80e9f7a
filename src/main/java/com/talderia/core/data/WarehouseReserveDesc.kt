/*
 * A JsonParcelable declaring no fields; its CREATOR companion is a JsonCreator for this class.
 */
package com.talderia.core.data

class WarehouseReserveDesc() : JsonParcelable() {
    companion object CREATOR : JsonCreator<WarehouseReserveDesc>(WarehouseReserveDesc::class.java)
}
