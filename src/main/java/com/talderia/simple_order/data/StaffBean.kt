/*
 * StaffBean holds one staff member's profile, roles, store and storage links, data permissions and
 * paid-seat state, and makes it Parcelable so it can pass between Android components.
 * writeToParcel writes each field in declaration order, and the private Parcel constructor reads
 * them back in that same order. Every nullable Boolean, Int, list and map is written as a presence
 * int followed by its value, so null survives the round trip. Any field added, removed or
 * reordered on one side must change the other in the same position, or every later read is
 * shifted.
 */
package com.talderia.simple_order.data

import android.os.Parcel
import android.os.Parcelable
import com.talderia.core.data.ShopAndStore
import com.talderia.core.data.ShopBean
import com.talderia.core.data.StorehouseBean

/**
 * All properties are mutable and nullable. The default values apply only to direct construction,
 * because the Parcel constructor passes every argument explicitly, so a null written for isEnable
 * comes back as null, not false.
 */
class StaffBean(
    var dataPermissionIds: ArrayList<String>? = null,
    var roleIds: ArrayList<String>? = null,
    var storageIds: ArrayList<String>? = null,
    var storeIds: ArrayList<String>? = null,
    var id: String? = null,
    var headImg: String? = null,
    var isEnable: Boolean? = false,
    var isAuthLogin: Boolean? = false,
    var superEmployee: Boolean? = null,
    var no: String? = null,
    var phone: String? = null,
    var realName: String? = null,
    var storeId: String? = null,
    var storeName: String? = null,
    var userName: String? = null,
    var roles: ArrayList<RolePermissionBean>? = null,
    var storages: ArrayList<StorehouseBean>? = null,
    var stores: ArrayList<ShopBean>? = null,
    var storeAndStoragLinks: ArrayList<ShopAndStore>? = null,
    var storeLinkList: ArrayList<ShopAndStore>? = null,
    var storageLinkList: ArrayList<ShopAndStore>? = null,
    var dataPermissions: ArrayList<DataPermission>? = null,
    var app: Boolean? = false,
    var ipad: Boolean? = false,
    var report: Boolean? = false,
    var weapp: Boolean? = false,
    var roleNames: List<String>? = null,
    var isChecked: Boolean? = false,
    var dataPermissionMap: HashMap<String, Int?>? = null,
    var dataPermissionDayMap: HashMap<String, Int?>? = null,
    var isPaid: Boolean? = null,
    var isExpired: Boolean? = null,
    var expireTime: String? = null,
    var hasSimpleRenewOrder: Boolean? = null,
    var sourcePaidEmployeeId: String? = null,
    var remainingDay: Int? = null
) : Parcelable {
    // Reads fields in exactly the order writeToParcel wrote them; each argument consumes its ints
    // and strings from the parcel before the next one starts. For a nullable Boolean, a leading 0
    // yields null without reading a second int, while 1 then 0 yields false. For lists and maps, a
    // leading 0 yields null, otherwise the next int is the element count.
    private constructor(parcel: Parcel) : this(
        parcel.createStringArrayList(),
        parcel.createStringArrayList(),
        parcel.createStringArrayList(),
        parcel.createStringArrayList(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() != 0 },
        parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() != 0 },
        parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() != 0 },
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.takeIf { it.readInt() != 0 }?.let { ArrayList<RolePermissionBean>()
            .apply { repeat(parcel.readInt()) { add(RolePermissionBean.CREATOR.createFromParcel(parcel)) } } },
        parcel.takeIf { it.readInt() != 0 }?.let { ArrayList<StorehouseBean>()
            .apply { repeat(parcel.readInt()) { add(parcel.readParcelable<StorehouseBean>(StaffBean::class.java.classLoader) as StorehouseBean) } } },
        parcel.takeIf { it.readInt() != 0 }?.let { ArrayList<ShopBean>()
            .apply { repeat(parcel.readInt()) { add(parcel.readParcelable<ShopBean>(StaffBean::class.java.classLoader) as ShopBean) } } },
        parcel.takeIf { it.readInt() != 0 }?.let { ArrayList<ShopAndStore>()
            .apply { repeat(parcel.readInt()) { add(parcel.readParcelable<ShopAndStore>(StaffBean::class.java.classLoader) as ShopAndStore) } } },
        parcel.takeIf { it.readInt() != 0 }?.let { ArrayList<ShopAndStore>()
            .apply { repeat(parcel.readInt()) { add(parcel.readParcelable<ShopAndStore>(StaffBean::class.java.classLoader) as ShopAndStore) } } },
        parcel.takeIf { it.readInt() != 0 }?.let { ArrayList<ShopAndStore>()
            .apply { repeat(parcel.readInt()) { add(parcel.readParcelable<ShopAndStore>(StaffBean::class.java.classLoader) as ShopAndStore) } } },
        parcel.takeIf { it.readInt() != 0 }?.let { ArrayList<DataPermission>()
            .apply { repeat(parcel.readInt()) { add(DataPermission.CREATOR.createFromParcel(parcel)) } } },
        parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() != 0 },
        parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() != 0 },
        parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() != 0 },
        parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() != 0 },
        parcel.createStringArrayList(),
        parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() != 0 },
        parcel.takeIf { it.readInt() != 0 }?.let { HashMap<String, Int?>()
            .apply { repeat(parcel.readInt()) { put(parcel.readString()!!, parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() }) } } },
        parcel.takeIf { it.readInt() != 0 }?.let { HashMap<String, Int?>()
            .apply { repeat(parcel.readInt()) { put(parcel.readString()!!, parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() }) } } },
        parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() != 0 },
        parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() != 0 },
        parcel.readString(),
        parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() != 0 },
        parcel.readString(),
        parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() }
    )

    // Encodes each nullable scalar as 0 for null, or 1 followed by the value, and the constructor
    // decodes with the same rule. For example, isEnable = true writes 1,1, false writes 1,0 and
    // null writes 0.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(dataPermissionIds)
        parcel.writeStringList(roleIds)
        parcel.writeStringList(storageIds)
        parcel.writeStringList(storeIds)
        parcel.writeString(id)
        parcel.writeString(headImg)
        // Booleans go out as two ints so that null, false and true stay distinct. The
        // constructor's readInt().takeIf pattern relies on this pair shape.
        isEnable?.let { parcel.writeInt(1); parcel.writeInt(if (it) 1 else 0) } ?: parcel.writeInt(0)
        isAuthLogin?.let { parcel.writeInt(1); parcel.writeInt(if (it) 1 else 0) } ?: parcel.writeInt(0)
        superEmployee?.let { parcel.writeInt(1); parcel.writeInt(if (it) 1 else 0) } ?: parcel.writeInt(0)
        parcel.writeString(no)
        parcel.writeString(phone)
        parcel.writeString(realName)
        parcel.writeString(storeId)
        parcel.writeString(storeName)
        parcel.writeString(userName)
        // Roles are written with the element's own writeToParcel and no class name, so the
        // constructor must read them back with RolePermissionBean.CREATOR. Three roles produce 1,
        // 3, then three role bodies.
        roles?.let { parcel.writeInt(1); parcel.writeInt(it.size); it.forEach { r -> r.writeToParcel(parcel, flags) } } ?: parcel.writeInt(0)
        // Unlike roles and dataPermissions, these lists go through writeParcelable, which records
        // the element class. The constructor therefore reads them with readParcelable using
        // StaffBean's class loader and casts each result to the element type.
        storages?.let { parcel.writeInt(1); parcel.writeInt(it.size); it.forEach { s -> parcel.writeParcelable(s, flags) } } ?: parcel.writeInt(0)
        stores?.let { parcel.writeInt(1); parcel.writeInt(it.size); it.forEach { s -> parcel.writeParcelable(s, flags) } } ?: parcel.writeInt(0)
        storeAndStoragLinks?.let { parcel.writeInt(1); parcel.writeInt(it.size); it.forEach { l -> parcel.writeParcelable(l, flags) } } ?: parcel.writeInt(0)
        storeLinkList?.let { parcel.writeInt(1); parcel.writeInt(it.size); it.forEach { l -> parcel.writeParcelable(l, flags) } } ?: parcel.writeInt(0)
        storageLinkList?.let { parcel.writeInt(1); parcel.writeInt(it.size); it.forEach { l -> parcel.writeParcelable(l, flags) } } ?: parcel.writeInt(0)
        // Written the same way as roles, directly through each element's writeToParcel, and
        // matched by DataPermission.CREATOR in the constructor.
        dataPermissions?.let { parcel.writeInt(1); parcel.writeInt(it.size); it.forEach { p -> p.writeToParcel(parcel, flags) } } ?: parcel.writeInt(0)
        app?.let { parcel.writeInt(1); parcel.writeInt(if (it) 1 else 0) } ?: parcel.writeInt(0)
        ipad?.let { parcel.writeInt(1); parcel.writeInt(if (it) 1 else 0) } ?: parcel.writeInt(0)
        report?.let { parcel.writeInt(1); parcel.writeInt(if (it) 1 else 0) } ?: parcel.writeInt(0)
        weapp?.let { parcel.writeInt(1); parcel.writeInt(if (it) 1 else 0) } ?: parcel.writeInt(0)
        parcel.writeStringList(roleNames)
        isChecked?.let { parcel.writeInt(1); parcel.writeInt(if (it) 1 else 0) } ?: parcel.writeInt(0)
        // Each map becomes a presence flag, an entry count, then per entry a key string and a
        // nullable Int in the 0 or 1,value form. For example, {"a"=3, "b"=null} writes 1, 2, "a",
        // 1, 3, "b", 0. Entries come out in HashMap iteration order, which is harmless because the
        // constructor puts them back by key.
        dataPermissionMap?.let { parcel.writeInt(1); parcel.writeInt(it.size); it.forEach { (k, v) -> parcel.writeString(k); v?.let { parcel.writeInt(1); parcel.writeInt(it) } ?: parcel.writeInt(0) } } ?: parcel.writeInt(0)
        dataPermissionDayMap?.let { parcel.writeInt(1); parcel.writeInt(it.size); it.forEach { (k, v) -> parcel.writeString(k); v?.let { parcel.writeInt(1); parcel.writeInt(it) } ?: parcel.writeInt(0) } } ?: parcel.writeInt(0)
        isPaid?.let { parcel.writeInt(1); parcel.writeInt(if (it) 1 else 0) } ?: parcel.writeInt(0)
        isExpired?.let { parcel.writeInt(1); parcel.writeInt(if (it) 1 else 0) } ?: parcel.writeInt(0)
        parcel.writeString(expireTime)
        hasSimpleRenewOrder?.let { parcel.writeInt(1); parcel.writeInt(if (it) 1 else 0) } ?: parcel.writeInt(0)
        parcel.writeString(sourcePaidEmployeeId)
        // Last field in the stream, so it is also the last value the constructor reads.
        // remainingDay = 5 writes 1,5, and null writes a single 0.
        remainingDay?.let { parcel.writeInt(1); parcel.writeInt(it) } ?: parcel.writeInt(0)
    }

    // Returns 0 because none of the written fields carries a file descriptor.
    override fun describeContents(): Int = 0

    // createFromParcel delegates to the private constructor, which is the only way a parcel
    // becomes a StaffBean. newArray returns an array of the requested size filled with nulls.
    class Creator : Parcelable.Creator<StaffBean> {
        override fun createFromParcel(parcel: Parcel) = StaffBean(parcel)
        override fun newArray(size: Int) = arrayOfNulls<StaffBean>(size)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<StaffBean> = Creator()
    }
}
