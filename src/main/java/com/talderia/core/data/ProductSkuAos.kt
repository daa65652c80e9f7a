/*
 * Holds one product SKU record, with every field nullable and mutable, that Gson can fill from
 * JSON and that Android can pass between components as a Parcelable. writeToParcel flattens the
 * fields into the parcel in declaration order. CREATOR reads them back in that same order and
 * passes them to the constructor positionally. Nullable numbers and booleans travel behind an int
 * presence flag. Child SKUs are written and read recursively through the same two routines, so any
 * field added, removed or reordered must change both sides and the constructor together.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Constructor defaults such as isEnable = true apply only when Gson or other callers omit a value;
 * a parcel round trip passes every argument explicitly, so a null written for isEnable comes back
 * as null, not true.
 */
data class ProductSkuAos (
    var goodsId: String? = null,
    var goodsName: String? = null,
    var color: String? = null,
    var colorId: String? = null,
    var size: String? = null,
    var sizeId: String? = null,
    var colorSort: Int? = null,
    var sizeSort: Int? = null,
    var id: String? = null,
    var skuId: String? = null,
    var skuCode: String? = null,
    var manufacturerCode: String? = null,
    var code: String? = null,
    var categoryName: String? = null,
    var detailId: String? = null,
    var planNum: Int? = null,
    var isEnable: Boolean? = true,
    var comeFromEdit: Boolean? = false,
    //库存核量相关字段
    var stockNum: String? = null,
    var maxStockNum: Int? = null,
    var realNum: Int? = null,
    var picUrl: String? = null,
    var goodsPicUrl:String? = null,
    var skuPicUrl:String?=null,
    var defaultPrice: String? = null,
    var unitPrice: String? = null,
    var transMoney: String? = null,
    var realPurchaseNum: String? = null,
    var unPurchaseNum: String? = null,
    var available: String? = null,
    var saleNum: Int? = null,
    var nowChangeNum: Int? = null,
    var applyNum: Int? = null,
    var isChecked: Boolean? = false,
    var uniqueId: Int? = null,  //唯一值
    var deliverNum: Int? = null,//发货数量
    var receiveNum: Int?=null,//已收货
    var unReceiveNum: Int?=null,//未收货
    @SerializedName(value = "onlyCodeList" , alternate = ["codeList"])
    var onlyCodeList: ArrayList<String>? = null,
    var num: Int? = null,
    var copies: Int? = null,
    var skuChildList: ArrayList<ProductSkuAos>? = null,//子sku
    var sizeItemStr: String? = null,
    var unDeliverNum: Int? = null,
    var unDeliverSizeItemStr: String? = null,
    var isFocus: Boolean? = false,
    var isError: Boolean? = null,
    var isDefault: Boolean? = null,
    var isHead:Boolean?=null, //是否是父类sku
    var currentReceiveNum: Int? = null,
    var isClose:Boolean?=null,
    var channelSkuId:String?=null,
    var remark:String?=null,
    var headSkuId:String?=null,
    var showColorAndSize:Boolean?=null, //控制颜色和尺寸是否显示
) : Parcelable {
    // Parcelable requires a static CREATOR field; @JvmField exposes the companion property as a
    // plain static field so the Android framework can find it by reflection.
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ProductSkuAos> = object : Parcelable.Creator<ProductSkuAos> {
            // Rebuilds a SKU by reading the parcel strictly in the order writeToParcel wrote it.
            // The reads carry no field names, so one extra or missing read shifts every later
            // value onto the wrong constructor parameter.
            override fun createFromParcel(parcel: Parcel): ProductSkuAos {
                // Each "if (parcel.readInt() == 0) null else ..." first consumes the presence flag
                // and reads the value only when the flag is nonzero. For example, the ints 1, 5
                // become 5 and a lone 0 becomes null. For booleans, the ints 1, 0 become false.
                return ProductSkuAos(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt()!=0,
                    if (parcel.readInt() == 0) null else parcel.readInt()!=0,
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt()!=0,
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    parcel.createStringArrayList(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else ArrayList<ProductSkuAos>().apply { for (i in 0 until parcel.readInt()) { add(ProductSkuAos.CREATOR.createFromParcel(parcel)) } },
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt()!=0,
                    if (parcel.readInt() == 0) null else parcel.readInt()!=0,
                    if (parcel.readInt() == 0) null else parcel.readInt()!=0,
                    if (parcel.readInt() == 0) null else parcel.readInt()!=0,
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt()!=0,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt()!=0,
                )
            }

            // Used by the framework when unparcelling arrays; the slots start as null and are
            // filled afterwards.
            override fun newArray(size: Int): Array<ProductSkuAos?> {
                return arrayOfNulls(size)
            }
        }
    }

    // Zero means the parcel carries no file descriptors, which holds because only strings, ints
    // and nested SKUs are written.
    override fun describeContents(): Int {
        return 0
    }

    // Writes all fields as strings or ints. Nested child SKUs are written inline by recursion, so
    // a deep or cyclic skuChildList makes the parcel grow with, or never finish, that recursion.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The nullable var properties are copied into locals because Kotlin cannot smart-cast a
        // mutable property after a null check; the locals let the else branches write them as
        // non-null Int and Boolean.
        val colorSort = this.colorSort
        val sizeSort = this.sizeSort
        val planNum = this.planNum
        val isEnable = this.isEnable
        val comeFromEdit = this.comeFromEdit
        val maxStockNum = this.maxStockNum
        val realNum = this.realNum
        val saleNum = this.saleNum
        val nowChangeNum = this.nowChangeNum
        val applyNum = this.applyNum
        val isChecked = this.isChecked
        val uniqueId = this.uniqueId
        val deliverNum = this.deliverNum
        val receiveNum = this.receiveNum
        val unreceiveNum = this.unReceiveNum
        val num = this.num
        val copies = this.copies
        val skuChildList = this.skuChildList
        val unDeliverNum = this.unDeliverNum
        val isFocus = this.isFocus
        val isError = this.isError
        val isDefault = this.isDefault
        val isHead = this.isHead
        // This local carries currentReceiveNum despite its name, and its value is written in
        // currentReceiveNum's slot near the end.
        val isReceivedNum = this.currentReceiveNum
        val isClose = this.isClose
        val showColorAndSize = this.showColorAndSize

        // Strings need no presence flag, since writeString and readString carry null themselves.
        dest.writeString(this.goodsId)
        dest.writeString(this.goodsName)
        dest.writeString(this.color)
        dest.writeString(this.colorId)
        dest.writeString(this.size)
        dest.writeString(this.sizeId)
        // Pattern for every nullable Int: a null writes only 0, and a value writes 1 followed by
        // the value. With colorSort = 5 the parcel gets 1, 5.
        if (colorSort == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(colorSort)
        }
        if (sizeSort == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(sizeSort)
        }
        dest.writeString(this.id)
        dest.writeString(this.skuId)
        dest.writeString(this.skuCode)
        dest.writeString(this.manufacturerCode)
        dest.writeString(this.code)
        dest.writeString(this.categoryName)
        dest.writeString(this.detailId)
        if (planNum == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(planNum)
        }
        // Pattern for every nullable Boolean: a null writes 0, and a value writes 1 followed by 1
        // for true or 0 for false. So isEnable = false writes 1, 0, and the reader turns the
        // second int into a Boolean with != 0.
        if (isEnable == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(if (isEnable) 1 else 0)
        }
        if (comeFromEdit == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(if (comeFromEdit) 1 else 0)
        }
        dest.writeString(this.stockNum)
        if (maxStockNum == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(maxStockNum)
        }
        if (realNum == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(realNum)
        }
        dest.writeString(this.picUrl)
        dest.writeString(this.goodsPicUrl)
        dest.writeString(this.skuPicUrl)
        dest.writeString(this.defaultPrice)
        dest.writeString(this.unitPrice)
        dest.writeString(this.transMoney)
        dest.writeString(this.realPurchaseNum)
        dest.writeString(this.unPurchaseNum)
        dest.writeString(this.available)
        if (saleNum == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(saleNum)
        }
        if (nowChangeNum == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(nowChangeNum)
        }
        if (applyNum == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(applyNum)
        }
        if (isChecked == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(if (isChecked) 1 else 0)
        }
        if (uniqueId == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(uniqueId)
        }
        if (deliverNum == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(deliverNum)
        }
        if (receiveNum == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(receiveNum)
        }
        if (unreceiveNum == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(unreceiveNum)
        }
        // writeStringList records its own length and null state, which is why the reader pairs it
        // with createStringArrayList and no separate flag is written here.
        dest.writeStringList(this.onlyCodeList)
        if (num == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(num)
        }
        if (copies == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(copies)
        }
        // After the presence flag comes the child count and then each child's full record. Two
        // children write 1, 2 and then two complete SKU layouts. The reader's loop reads that
        // count once to know how many records to rebuild.
        if (skuChildList == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(skuChildList.size)
            // Each child is written with this same method, so children can hold their own
            // skuChildList and the layout nests to any depth.
            skuChildList.forEach {
                it.writeToParcel(dest, flags)
            }
        }
        dest.writeString(this.sizeItemStr)
        if (unDeliverNum == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(unDeliverNum)
        }
        dest.writeString(this.unDeliverSizeItemStr)
        if (isFocus == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(if (isFocus) 1 else 0)
        }
        if (isError == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(if (isError) 1 else 0)
        }
        if (isDefault == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(if (isDefault) 1 else 0)
        }
        if (isHead == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(if (isHead) 1 else 0)
        }
        if (isReceivedNum == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(isReceivedNum)
        }
        if (isClose == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(if (isClose) 1 else 0)
        }
        dest.writeString(this.channelSkuId)
        dest.writeString(this.remark)
        dest.writeString(this.headSkuId)
        // This is the last value in the layout, and the reader's final argument must consume it.
        // Any new field is appended both here and at the end of the CREATOR argument list, with
        // its constructor parameter in the matching position.
        if (showColorAndSize == null) dest.writeInt(0) else {
            dest.writeInt(1)
            dest.writeInt(if (showColorAndSize) 1 else 0)
        }
    }
}
