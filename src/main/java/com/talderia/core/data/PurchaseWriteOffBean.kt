/*
 * Holds one purchase record for write-off, passed between Android components as a Parcelable, and
 * derives display text from its fields. writeToParcel and Creator.createFromParcel must handle
 * fields in the same order: seven strings, a flagged purchaseType, verifyPurchaseId, a flagged
 * isChecked, then balancePriceAbs. The nullable Int and Boolean are written as a presence flag
 * followed by the value, so null survives the round trip. The computed properties sort
 * balancePrice into non-negative or not, and turn purchaseType into a label.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.talderia.core.utils.MpsUtils

data class PurchaseWriteOffBean(var id: String? = null, var balancePrice: String? = "", var employeeName: String? = "", var gmtCreate: String? = "", var orderStatus: String? = "", var purchaseNo: String? = "", var purchaseId: String? = "", var purchaseType: Int? = 1, var verifyPurchaseId: String? = "", var isChecked: Boolean? = false, var balancePriceAbs: String? = null) : Parcelable {
  override fun writeToParcel(parcel: Parcel, flags: Int) {
      parcel.writeString(id)
      parcel.writeString(balancePrice)
      parcel.writeString(employeeName)
      parcel.writeString(gmtCreate)
      parcel.writeString(orderStatus)
      parcel.writeString(purchaseNo)
      parcel.writeString(purchaseId)
      // A flag of 0 marks null; otherwise flag 1 comes before the value, so purchaseType 3 writes
      // 1 then 3.
      if (purchaseType == null) {
          parcel.writeInt(0)
      } else {
          parcel.writeInt(1)
          parcel.writeInt(this.purchaseType!!)
      }
      parcel.writeString(verifyPurchaseId)
      // The Boolean is stored as a flag and then 1 or 0, so true writes 1,1, false writes 1,0 and
      // null writes only 0.
      if (isChecked == null) {
          parcel.writeInt(0)
      } else {
          parcel.writeInt(1)
          parcel.writeInt(if (this.isChecked!!) 1 else 0)
      }
      parcel.writeString(balancePriceAbs)
  }

  override fun describeContents(): Int {
      return 0
  }

  class Creator : Parcelable.Creator<PurchaseWriteOffBean> {
      override fun createFromParcel(parcel: Parcel): PurchaseWriteOffBean {
          // Kotlin evaluates arguments left to right, so each flag readInt runs before the readInt
          // for its value, matching the write order.
          return PurchaseWriteOffBean(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), if (parcel.readInt() == 0) null else parcel.readInt(), parcel.readString(), if (parcel.readInt() == 0) null else parcel.readInt() != 0, parcel.readString())
      }

      override fun newArray(size: Int): Array<PurchaseWriteOffBean?> {
          return arrayOfNulls(size)
      }
  }

  companion object {
      @JvmField val CREATOR: Parcelable.Creator<PurchaseWriteOffBean> = Creator()
  }


  val balanceType: String
      get() = if (!TextUtils.isEmpty(balancePrice) && MpsUtils.toDouble(balancePrice) >= 0) "结余" else "未付"

  /**
   * This is the exact complement of the balanceType test: true when balancePrice is empty or its
   * converted value is not >= 0.
   */
  val isArrears: Boolean
      get() = TextUtils.isEmpty(balancePrice) || !(MpsUtils.toDouble(balancePrice) >= 0)

  /**
   * The label is chosen by the same test as balanceType, and the amount is passed through
   * MpsUtils.abs.
   */
  val balancePriceDesc: String
      get() = if (!TextUtils.isEmpty(balancePrice) && MpsUtils.toDouble(balancePrice) >= 0) "结余：%s元".format(MpsUtils.abs(balancePrice)) else "未付：%s元".format(MpsUtils.abs(balancePrice))

  /**
   * A null employeeName is formatted as the text null.
   */
  val employeeNameDesc:String
  get() =  "采购员：%s".format(employeeName)
    /*
      * 采购类型描述
      * */

      val purchaseTypeDesc: String
        get() {
            // A null purchaseType or any code outside 0 to 4 gives an empty string.
            return when (purchaseType) {
                0 -> "期初"
                1 -> "采购入库"
                2 -> "采购退货"
                3 -> "采购换货"
                4 -> "采购订货"
                else -> ""
            }
        }
}
