/*
 * Describes a module with a name, a colour code and an optional nested list of HomeFunctionBean
 * entries, and converts it to and from an Android Parcel. The nested list is written inline: each
 * element writes itself into the same Parcel. createFromParcel then rebuilds those elements
 * through HomeFunctionBean.CREATOR. Both bean classes must therefore keep their read and write
 * order matched.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

data class HomeModuleItemBean(
    var name: String? = "",
    var colourCode: String? = "",
    var resourceTreeVOS: ArrayList<HomeFunctionBean>? = null
): Parcelable{
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(colourCode)
        // Copying the value to a local val lets the smart cast to non-null hold for the loop,
        // because the mutable property could change between the check and its use.
        val resourceTreeVOS = this.resourceTreeVOS
        if (resourceTreeVOS == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(resourceTreeVOS.size)
            for (homeFunctionBean in resourceTreeVOS) {
                homeFunctionBean.writeToParcel(dest, flags)
            }
        }
    }

    companion object{
        @JvmField
        val CREATOR = object : Parcelable.Creator<HomeModuleItemBean>{
            override fun createFromParcel(parcel: Parcel): HomeModuleItemBean {
                val name=parcel.readString()
                val colourCode=parcel.readString()
                val resourceTreeVOS: ArrayList<HomeFunctionBean>?
                if (parcel.readInt() == 0) {
                    resourceTreeVOS = null
                } else {
                    // Reads the count that was written before the elements; for 3 elements the
                    // Parcel holds 1, then 3, then three HomeFunctionBean records.
                    val n = parcel.readInt()
                    resourceTreeVOS = ArrayList(n)
                    for (i in 0 until n) {
                        resourceTreeVOS.add(HomeFunctionBean.CREATOR.createFromParcel(parcel))
                    }
                }

                return HomeModuleItemBean(name,colourCode,resourceTreeVOS)
            }

            override fun newArray(size: Int): Array<HomeModuleItemBean?> {
                return arrayOfNulls(size)
            }
        }
    }
}
