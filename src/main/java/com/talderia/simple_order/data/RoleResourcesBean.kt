/*
 * Describes one node of a resource tree with selection and display flags, and moves whole trees
 * through a Parcel. writeToParcel writes the node's own fields and then recurses into the children
 * depth-first. createFromParcel reads them back in the same order, calling itself for each child,
 * so a subtree's records sit inline right after its size. The two methods must keep the same field
 * order.
 */
package com.talderia.simple_order.data

import android.os.Parcel
import android.os.Parcelable

data class RoleResourcesBean(
    var selected: Boolean? = false,
    var display: Boolean? = false,
    var id: String? = null,
    var code: String? = null,
    var name: String? = null,
    var parentId: String? = null,
    //子资源，递归结构
    var children: ArrayList<RoleResourcesBean>? = null
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<RoleResourcesBean> {
        override fun createFromParcel(parcel: Parcel): RoleResourcesBean {
            // Each Boolean is a presence int and then a value int, and a presence of 0 yields
            // null, so null, false and true all survive the round trip.
            val selected = run {
                val safe = parcel.readInt()
                if (safe == 0) null else parcel.readInt() != 0
            }
            val display = run {
                val safe1 = parcel.readInt()
                if (safe1 == 0) null else parcel.readInt() != 0
            }
            val id = parcel.readString()
            val code = parcel.readString()
            val name = parcel.readString()
            val parentId = parcel.readString()
            // For a node with two leaf children, the stream holds 1 and 2, then each child's full
            // record, and each of those ends in 0 for its null children.
            val children = if (parcel.readInt() == 0) null else {
                val size = parcel.readInt()
                val list = ArrayList<RoleResourcesBean>(size)
                for (i in 0 until size) {
                    list.add(RoleResourcesBean.CREATOR.createFromParcel(parcel))
                }
                list
            }
            return RoleResourcesBean(selected, display, id, code, name, parentId, children)
        }

        override fun newArray(size: Int): Array<RoleResourcesBean?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {


        if (selected == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (selected == true) 1 else 0)
        }

        if (display == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (display == true) 1 else 0)
        }
        parcel.writeString(id)
        parcel.writeString(code)
        parcel.writeString(name)
        parcel.writeString(parentId)
        // Null children writes a single 0, while an empty list writes 1 and 0 and so still reads
        // back as an empty list.
        children?.let { child ->
            parcel.writeInt(1)
            parcel.writeInt(child.size)
            child.forEach {
                it.writeToParcel(parcel, flags)
            }
        } ?: kotlin.run { parcel.writeInt(0) }
    }
}
