/*
 * Has no fields, and it parcels through JsonParcelable as a JSON string.
 */
package com.talderia.core.data

class ClientPhoneInfo() : JsonParcelable() {
    companion object CREATOR : JsonCreator<ClientPhoneInfo>(ClientPhoneInfo::class.java)
}
