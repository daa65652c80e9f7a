/*
 * Holds one customer record as a mutable data class that Gson fills from JSON, accepting alternate
 * keys for the name and the address list. A multi-type list adapter shows it as item type 2, and
 * it can be passed between Android components through a hand-written Parcel format. A Parcel
 * carries no field names, so writeToParcel and CREATOR.createFromParcel must handle the fields in
 * exactly the same order and encoding. Adding, removing or reordering a property means changing
 * both methods and the constructor call in step. Strings are written directly, nullable Boolean
 * and Int fields as a presence flag plus value, and the address list as a flag, a count and each
 * entry's own parcel form.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.google.gson.annotations.SerializedName

/**
 *    desc   : 客户信息
 */
data class CustBean(
    var id: String? = "",
    @SerializedName(value = "name", alternate = ["realName"])
    var name: String? = "",
    var storeType: String? = null,
    var phone: String? = "",
    var no: String? = "",
    var customerType: String? = "0",
    var priceTypeId:String?="",
    var isChecked: Boolean? = false,
    var needMultiple: Boolean? = false,
    var isEnable: String? = null,
    var initBalance: String? = "",//期初金额
    var initialAmountEditDisabled: Boolean? = false,//客户期初金额设置禁止修改
    var dataType: Int? = 0,
    var amount: String? = "",
    var balanceTotal: String? = "",
    var nameHighlight: String? = null,
    var phoneHighlight: String? = null,
    var address: String? = null,
    var tenantId: String? = null,
    var employeeId: String? = "",
    var employeeName: String? = "",
    var customerTypeId: String? = "",
    var asc: Boolean? = false,
    //地址管理 默认地址
    var isDefault: Boolean? = false,
    var wsyBindStatus: Boolean? = false,
    @SerializedName(value = "simpleAddressAOS", alternate = ["simpleCustomerAddressVOS"])
    var simpleAddressAOS: List<AddressListBean>? = null,
) : Parcelable, MultiItemEntity {


    /**
     * Every CustBean reports item type 2 whatever its contents, so the multi-item adapter always
     * picks the same layout for it.
     */
    override fun getItemType(): Int {
        return 2
    }

    /**
     * Returning 0 flags no special contents, such as file descriptors, in this object's parcel
     * form.
     */
    override fun describeContents(): Int {
        return 0
    }

    // Nullable values are written as a presence flag (0/1) followed by the value
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(storeType)
        parcel.writeString(phone)
        parcel.writeString(no)
        parcel.writeString(customerType)
        parcel.writeString(priceTypeId)
        // The property is copied to a local so the null check smart-casts it, since a var property
        // cannot be smart-cast. For example, null is written as 0, true as 1 then 1, and false as
        // 1 then 0.
        val isChecked = this.isChecked
        if (isChecked == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (isChecked) 1 else 0)
        }
        val needMultiple = this.needMultiple
        if (needMultiple == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (needMultiple) 1 else 0)
        }
        parcel.writeString(isEnable)
        parcel.writeString(initBalance)
        val initialAmountEditDisabled = this.initialAmountEditDisabled
        if (initialAmountEditDisabled == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (initialAmountEditDisabled) 1 else 0)
        }
        // dataType uses the same presence flag but writes the Int itself after it, so 5 becomes 1
        // then 5 and null becomes a single 0.
        val dataType = this.dataType
        if (dataType == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(dataType)
        }
        parcel.writeString(amount)
        parcel.writeString(balanceTotal)
        parcel.writeString(nameHighlight)
        parcel.writeString(phoneHighlight)
        parcel.writeString(address)
        parcel.writeString(tenantId)
        parcel.writeString(employeeId)
        parcel.writeString(employeeName)
        parcel.writeString(customerTypeId)
        val asc = this.asc
        if (asc == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (asc) 1 else 0)
        }
        val isDefault = this.isDefault
        if (isDefault == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (isDefault) 1 else 0)
        }
        val wsyBindStatus = this.wsyBindStatus
        if (wsyBindStatus == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (wsyBindStatus) 1 else 0)
        }
        // The list is written as a flag, then its size, then each AddressListBean through its own
        // writeToParcel. The reader must therefore use AddressListBean's matching creator and read
        // the same count.
        if (simpleAddressAOS == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(simpleAddressAOS!!.size)
            for (bean in simpleAddressAOS!!) {
                bean.writeToParcel(parcel, flags)
            }
        }

    }

    /**
     * Android finds a Parcelable's creator through a static field named CREATOR, which naming the
     * companion this way provides.
     */
    companion object CREATOR : Parcelable.Creator<CustBean> {
        override fun createFromParcel(parcel: Parcel): CustBean {

            val id = parcel.readString()
            val name = parcel.readString()
            val storeType = parcel.readString()
            val phone = parcel.readString()
            val no = parcel.readString()
            val customerType = parcel.readString()

            val priceTypeId = parcel.readString()
            // The first readInt is the presence flag, and the value int is read only when the flag
            // is non-zero. A null field therefore consumes just one int, matching what
            // writeToParcel wrote, and the next field's data stays in place.
            val isChecked = if(parcel.readInt()==0) null else parcel.readInt()!=0
            val needMultiple = if(parcel.readInt()==0) null else parcel.readInt()!=0
            val isEnable = parcel.readString()
            val initBalance = parcel.readString()
            val initialAmountEditDisabled = if(parcel.readInt()==0) null else parcel.readInt()!=0
            val dataType = if(parcel.readInt()==0) null else parcel.readInt()
            val amount = parcel.readString()
            val balanceTotal = parcel.readString()
            val nameHighlight = parcel.readString()
            val phoneHighlight = parcel.readString()
            val address = parcel.readString()
            val tenantId = parcel.readString()
            val employeeId = parcel.readString()
            val employeeName = parcel.readString()
            val customerTypeId = parcel.readString()
            val asc = if(parcel.readInt()==0) null else parcel.readInt()!=0
            val isDefault = if(parcel.readInt()==0) null else parcel.readInt()!=0
            val wsyBindStatus = if(parcel.readInt()==0) null else parcel.readInt()!=0
            // A zero flag yields null without reading a size, and an empty list reads a size of 0
            // and adds nothing.
            val simpleAddressAOS :MutableList<AddressListBean>? = if(parcel.readInt()!=0){
                val size = parcel.readInt()
                val tmpList = ArrayList<AddressListBean>(size)
                for (i in 0 until size) {
                    // parcelableCreator obtains AddressListBean's Parcelable creator, and each
                    // call consumes exactly the bytes that one entry wrote.
                    tmpList.add(parcelableCreator<AddressListBean>().createFromParcel(parcel))
                }
                tmpList
            }else null


            // Arguments are positional and follow the constructor's declaration order. Two
            // adjacent String values swapped here would still compile but would load each into the
            // other's field.
            return CustBean(id,name,storeType,phone,no,customerType,priceTypeId,isChecked,needMultiple,isEnable,initBalance,initialAmountEditDisabled,dataType,amount,balanceTotal,nameHighlight,phoneHighlight,address,tenantId,employeeId,employeeName,customerTypeId,asc,isDefault,wsyBindStatus,simpleAddressAOS)
        }

        /**
         * Each slot of the returned array starts as null, as the Parcelable.Creator contract
         * allows.
         */
        override fun newArray(size: Int): Array<CustBean?> {
            return arrayOfNulls(size)
        }
    }
}
