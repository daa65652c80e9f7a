/*
 * Lets a category filter travel through an Android Parcel. writeToParcel writes the id, then a
 * presence int, then the flag as 1 or 0 only when present; createFromParcel reads them in that
 * same order, so both sides must change together.
 */
package com.talderia.simple_order.form

import android.os.Parcel
import android.os.Parcelable

/**
 * Description: 商品分类过滤条件
 */
open class CategoryFilterAOBean(var categoryId: String? = null, var isQueryAll: Boolean? = null) : Parcelable
{
    override fun describeContents(): Int
    {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int)
    {
        parcel.writeString(this.categoryId)
        // 空值写 0;否则先写 1 标记再写布尔值
        if (this.isQueryAll == null)
            parcel.writeInt(0)
        else
        {
            parcel.writeInt(1)
            parcel.writeInt(if (this.isQueryAll!!) 1 else 0)
        }
    }

    class Creator : Parcelable.Creator<CategoryFilterAOBean>
    {
        override fun createFromParcel(parcel: Parcel): CategoryFilterAOBean
        {
            // The first readInt is the presence marker: marker 0 gives a null flag, while true
            // arrives as ints 1 then 1.
            return CategoryFilterAOBean(parcel.readString(), if (parcel.readInt() == 0) null else parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<CategoryFilterAOBean?>
        {
            return arrayOfNulls(size)
        }
    }

    companion object
    {
        @JvmField
        val CREATOR: Parcelable.Creator<CategoryFilterAOBean> = Creator()
    }
}
