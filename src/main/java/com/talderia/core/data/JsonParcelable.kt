package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * Parcelable through the bean's own JSON form: every field Gson reads from the server goes into the
 * parcel as one string, so a bean round-trips whole whatever its fields are.
 */
abstract class JsonParcelable : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(gson.toJson(this))
    }

    companion object {
        internal val gson = Gson()
    }
}

/** The matching creator; a bean's companion object named CREATOR extends it. */
open class JsonCreator<T>(private val type: Class<T>) : Parcelable.Creator<T> {
    override fun createFromParcel(parcel: Parcel): T = JsonParcelable.gson.fromJson(parcel.readString(), type)

    @Suppress("UNCHECKED_CAST")
    override fun newArray(size: Int) = java.lang.reflect.Array.newInstance(type, size) as Array<T?>
}
