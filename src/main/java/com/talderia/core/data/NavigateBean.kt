/*
 * Carries a name, a query map of arbitrary values, several optional texts and a showCancel flag
 * through a Parcel. writeToParcel and CREATOR.createFromParcel must handle the fields in the same
 * order. The map and the nullable Boolean each get a leading 0/1 presence flag so that null
 * survives the round trip, while the nullable strings rely on the Parcel string encoding.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

class NavigateBean(
    var name: String? = "",
    var query: HashMap<String, Any?>? = HashMap(),
    var phone: String? = "",
    var needRefresh: String? = "",
    var message: String? = "",
    var title: String? = "",
    var content: String? = "",
    var confirmText: String? = "",
    var cancelText: String? = "",
    var showCancel: Boolean? = true
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        // A null flag (0) or a present flag (1) followed by the size and the entries
        query?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            for (entry in it.entries) {
                parcel.writeString(entry.key)
                // Each value must be a type that Parcel.writeValue can marshal, otherwise the
                // write throws at runtime.
                parcel.writeValue(entry.value)
            }
        } ?: parcel.writeInt(0)
        parcel.writeString(phone)
        parcel.writeString (needRefresh)
        parcel.writeString(message)
        parcel.writeString(title)
        parcel.writeString(content)
        parcel.writeString(confirmText)
        parcel.writeString(cancelText)
        // This uses the same encoding as asc elsewhere: true gives 1 then 1, false gives 1 then 0,
        // and null gives a single 0.
        parcel.writeInt(showCancel?.let {
            parcel.writeInt(1)
            if(it){
                1
            }else {
                0
            }
        }?:0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NavigateBean> {
        override fun createFromParcel(parcel: Parcel): NavigateBean {
            // The class loader lets Parcelable values be rebuilt. A written size of 0 yields an
            // empty map, which is distinct from a null query.
            return NavigateBean(
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt().let { size -> HashMap<String, Any?>(size).also { map ->
                    repeat(size) { map[parcel.readString()!!] = parcel.readValue(NavigateBean::class.java.classLoader) }
                } },
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<NavigateBean?> {
            return arrayOfNulls(size)
        }
    }

}
