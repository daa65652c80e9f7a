/*
 * Holds which pen is selected (by position and id) plus two refresh flags, and turns them into a
 * Parcel and back. Both directions use one fixed field order, and any change to one must be
 * mirrored in the other.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

class DelayRefreshBean(
    var chosePosition: Int? = null,//选中的笔
    var selectId: String? = null,//选中的笔id
    var isFullRefresh: Boolean = true,//是否全量刷新,默认true
    var isNeedRefresh: Boolean = false,//是否需要刷新
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            // A leading 1 or 0 marks whether a position follows, since an Int? cannot be written
            // directly; for example, 3 is written as 1 then 3, while null is written as 0 alone.
            if (null == chosePosition){
                writeInt(0)
            }else{
                writeInt(1)
            }
            chosePosition?.let { writeInt(it) }
            writeString(selectId)
            writeInt(if (isFullRefresh) 1 else 0)
            writeInt(if (isNeedRefresh) 1 else 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DelayRefreshBean> {
        override fun createFromParcel(parcel: Parcel): DelayRefreshBean {
            // Kotlin evaluates arguments left to right, so the reads follow the write order:
            // marker, the position only when the marker is nonzero, then the id, then the two
            // flags stored as 1 or 0.
            return DelayRefreshBean(if (0 == parcel.readInt())null else parcel.readInt(),parcel.readString(), parcel.readInt() != 0,parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<DelayRefreshBean?> {
            return arrayOfNulls(size)
        }
    }


}
