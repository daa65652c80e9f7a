/*
 * Holds one purchase, return or exchange document as it travels between a JSON backend, handled
 * through Gson, and Android components, handled as a Parcelable. Gson fills the constructor
 * properties directly, and several @SerializedName aliases let differently named payloads land in
 * the same field. The string helpers turn the status and type codes into display labels. Parcel
 * support is written by hand: writeToParcel emits every field in one fixed order, and
 * Creator.createFromParcel reads them back in exactly that order into a default-constructed
 * instance, so any field added, removed or reordered must change both methods identically.
 */
package com.talderia.core.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Every property is a nullable var with a default, so a no-argument constructor exists for
 * createFromParcel and for Gson, and keys missing from the JSON keep their constructor defaults.
 * For annotated fields Gson accepts the primary name or any alternate; for example, a payload
 * carrying "orderNo" fills purchaseNo. Gson always writes the primary name. Data-class equals and
 * hashCode cover all these properties, including mutable lists and flags such as isChecked, so
 * mutating a field changes the hash of an instance already held in a hash-based collection.
 */
data class WarehouseOrderData(
    @SerializedName(value = "productVos", alternate = ["purchaseDetailList", "skuVos", "detailVoList"])
    var productVos: ArrayList<ProductBeanNew>? = arrayListOf(), // 采购单商品集合

    var orderAmount: String? = null, //	订货金额
    var id: String? = null, //	单据id
    var hangupOrderId: String? = null, //	挂单id

    var storageId: String? = null, //	仓库ID
    @SerializedName(value = "storageString", alternate = ["storage"])
    var storageString: String? = null, //仓库名称

    @SerializedName(value = "supplier", alternate = ["supplierString", "supplierName"])
    var supplier: String? = null, //供应商
    var supplierId: String? = null, //供应商id
    var supplierAddress: String? = null, //供应商地址
    var supplierPhone: String? = null, //供应商联系电话

    var sourceType: Int? = null, //来源类型
    @SerializedName(value = "totalNum", alternate = ["num"])
    var totalNum: Int? = 0, //	总数量

    var saleNum: Int? = 0, // 出售数量
    var refundNum: Int? = 0, // 剩余退货数量
    @SerializedName(value = "totalPrice", alternate = ["amount"])
    var totalPrice: String? = null, //	总金额

    var refundAmount: Double? = 0.0, // 退货金额
    var isEdit: Boolean? = false, //是否是编辑 true 是 false 新建
    @SerializedName(value = "purchaseNo", alternate = ["orderNo"])
    var purchaseNo: String? = null, //进销存单号

    var purchaseStatus: String? = null, //	进销存状态（3:已完成 4:已作废）
    var purchaseType: String? = null, //进货类型（1入库 2退货 3换货）
    var purchaseSourceType: Int? = null, //来源
    var remark: String? = null, //	备注
    var creatorString: String? = null, //入库人姓名
    var employeeId: String? = null, //	员工ID
    var employeeName: String? = null, //	员工人名字
    var gmtCreate: String? = null, //	创建时间
    var saleCategoryId: String? = null, //	采购单id
    var purchasePlanGoodsListVos: ArrayList<PurchasePlanGoodsVos>? = null, //	预定单商品集合
    var channelSource: String? = null, //	渠道
    var orderMark: String? = null, //订单标识
    var status: Int? = null, //	小票状态

    var factoryStatus: Int? = null, //	小票状态
    var outReceiptId: Long? = null, // 挂单id
    var available: String? = null, // 提交前本地生成单号
    var fromOCR: Boolean? = false,
    var printTimes: Int? = 0, // 打印次数
    var isPrint: Int? = 0, // 是否打印过
    @SerializedName(value = "expireData", alternate = ["errSet"])
    var expireData:ArrayList<String>? = null, //错误信息
    var configId: String? = null,
    var noticeMsg: String? = null,

    var totalNumAndPrice: String? = null, // 订单数量金额带单位
    var printFirst: Boolean? = true,
    var settleStatus: Int? = 0, //	未结清状态
    var realAmount: String? = null, // 实际发生金额
    var historyUnclear: String? = null, //历史未清
    var totalUnclear: String? = null, //	合计未清
    var unclearAmount: String? = null, //	本单未清

    var purchaseChargeDetailVOList: ArrayList<OrderChargeItem>? = arrayListOf<OrderChargeItem>(),
    var purchaseUnclearedVOList: ArrayList<PurchaseWriteOffBean>? = arrayListOf<PurchaseWriteOffBean>(), // 未结清集合
    var paidAmount: String? = null, // 实付金额

    var realPurchaseNum: String? = null, //实购数量
    var unPurchaseNum: String? = null,  //待购买数量
    var goodsAmount: String? = null, //实购金额
    var purchasePlanOrderLinkDTOS: ArrayList<WarehouseReserveDesc>? = null, //预定列表
    var planList: HashSet<String>? = null, //	关联预定单id的集合
    var orderStatus: String? = null,

    var otherAmount: String? = null, //其它费用
    var cancelAmount: String? = null, // 抹零金额
    var discountAmount: String? = null, //优惠金额
    var beforeEditOrderPrice: String? = null, //修改前订单金额
    var beforeEditRealAmount: String? = null, //修改前应付金额

    var beforeEditSkuStock: HashMap<String, Int>? = null, //修改前商品库存  hashMap<skuId,skuStock>
    var version: String? = null, // 版本号
    var uniqueKey: String? = null,// 唯一key
    var comeFromEdit: Boolean? = false, // 是否为订单列表编辑进入
    var purchaseOrderListVoList: ArrayList<PurchaseOrderBean>? = null,
    var streamGoodsVoList: ArrayList<StreamGoodsVoList>? = null, // 商品流水
    var storeVo: ShopBean? = null, // 门店信息
    var comeFromLocal: Int? = null, // 判断单据是新建还是编辑

    var isChecked: Boolean? = false, // 订单列表中是否选中
    var type: Int? = null, // 单据类型
    var manufacturerCodes: List<String>? = null,
    var isMerge: Int? = null,
    var sizeTitle: ArrayList<String>? = null,
    var printMap: HashMap<String, Any>? = null, // 采购单附带的打印信息

    var imageUrl:ArrayList<String>? = null, // 图片地址
): Parcelable {

    /**
     * 采购单状态
     */
    fun getPurchaseStatusStr(): String {
        // Only codes "3" and "4" get a label (completed and voided); null or any other code
        // returns an empty string, so callers can display the result without a null check.
        return when (purchaseStatus) {
            "3" -> "已完成"
            "4" -> "已作废"
            else -> ""
        }
    }

    /**
     * 采购单类型
     */
    fun getPurchaseTypeStr(): String {
        // Maps "1", "2" and "3" to the stock-in, return and exchange document names; null or an
        // unknown code yields "", so a blank label means the type was not recognised.
        return when (purchaseType) {
            "1" -> "采购入库"
            "2" -> "采购退货"
            "3" -> "采购换货"
            else -> ""
        }
    }
    /**
     * 采购单类型
     */
    fun getPurchaseTypeStrPrint(): String {
        // Differs from getPurchaseTypeStr only for code "2", which here yields 采购返货 rather than
        // 采购退货, so printed output and screen text name returns differently; a new type code has to
        // be added to both helpers.
        return when (purchaseType) {
            "1" -> "采购入库"
            "2" -> "采购返货"
            "3" -> "采购换货"
            else -> ""
        }
    }

    // 入库/出库 仓库
    fun getPurchaseStorageStr(): String {
        // Only a return ("2") labels the warehouse as the outgoing one; "1", "3", null and
        // anything else fall to the incoming-warehouse label, so this never returns an empty
        // string.
        return when (purchaseType) {
            "1" -> "入库仓库"
            "2" -> "出库仓库"
            else -> "入库仓库"
        }
    }

    /**
     * 采购单类型
     */
    fun getPurchaseTypeSimple(): String {
        // Has just two cases: "1" gives 采购 and "2" gives 退货, while exchange ("3"), null and
        // unknown codes give an empty string, unlike getPurchaseTypeStr, which does name
        // exchanges.
        return when (purchaseType) {
            "1" -> "采购"
            "2" -> "退货"
            else -> ""
        }
    }
    //分享的标题
    fun getShareTitle(): String {
        return "$storageString ${when (purchaseType) {
            "1" -> "入库单"
            "2" -> "返货单"
            else -> "换货单"
        }}"
    }

    fun getWarehouseNumStr(): String {
        // Only purchaseType "1" counts as a purchase; "2", "3" and null all produce the
        // return-quantity heading.
        return if (purchaseType == "1") {
            "采购数量"
        } else {
            "退货数量"
        }
    }


    // Returning 0 flags no special contents such as file descriptors for this object.
    override fun describeContents(): Int {
        return 0
    }

    // 可空字段先写标记：0 为 null，1 后面跟着值
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A list is written as the presence marker, then the element count, then each
        // ProductBeanNew through its own writeToParcel. A non-null empty list writes 1 then 0 and
        // is restored as an empty list rather than null.
        productVos?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            for (item in it) {
                item.writeToParcel(parcel, flags)
            }
        } ?: parcel.writeInt(0)
        // Strings go through writeString, which records null itself, so no presence marker
        // precedes them, and the reader calls readString for each one in this same sequence.
        parcel.writeString(orderAmount)
        parcel.writeString(id)
        parcel.writeString(hangupOrderId)
        parcel.writeString(storageId)
        parcel.writeString(storageString)
        parcel.writeString(supplier)
        parcel.writeString(supplierId)
        parcel.writeString(supplierAddress)
        parcel.writeString(supplierPhone)
        // A present value takes two ints and a null takes one; for example, sourceType 5 writes 1
        // then 5, while null writes just 0. The reader must consume the marker before deciding
        // whether a value follows.
        sourceType?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        totalNum?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        saleNum?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        refundNum?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        parcel.writeString(totalPrice)
        // refundAmount uses writeDouble after its marker, so the reader must call readDouble at
        // this position; any other read type would misalign every later field.
        refundAmount?.let {
            parcel.writeInt(1)
            parcel.writeDouble(it)
        } ?: parcel.writeInt(0)
        // A boolean is stored as the marker followed by 1 for true or 0 for false, so true, false
        // and null all survive the round trip.
        isEdit?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: parcel.writeInt(0)
        parcel.writeString(purchaseNo)
        parcel.writeString(purchaseStatus)
        parcel.writeString(purchaseType)
        purchaseSourceType?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        parcel.writeString(remark)
        parcel.writeString(creatorString)
        parcel.writeString(employeeId)
        parcel.writeString(employeeName)
        parcel.writeString(gmtCreate)
        parcel.writeString(saleCategoryId)
        // Each reserved-goods item is written by PurchasePlanGoodsVos.writeToParcel, so its layout
        // is owned by that class and must match what PurchasePlanGoodsVos.CREATOR reads back.
        purchasePlanGoodsListVos?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            for (item in it) {
                item.writeToParcel(parcel, flags)
            }
        } ?: parcel.writeInt(0)
        parcel.writeString(channelSource)
        parcel.writeString(orderMark)
        status?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        factoryStatus?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        // outReceiptId is a Long and is written with writeLong after its marker, matched by
        // readLong in the Creator.
        outReceiptId?.let {
            parcel.writeInt(1)
            parcel.writeLong(it)
        } ?: parcel.writeInt(0)
        parcel.writeString(available)
        fromOCR?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: parcel.writeInt(0)
        printTimes?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        isPrint?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        // writeStringList encodes null and the element count itself, so string lists take no
        // marker and are read back with createStringArrayList.
        parcel.writeStringList(expireData)
        parcel.writeString(configId)
        parcel.writeString(noticeMsg)
        parcel.writeString(totalNumAndPrice)
        printFirst?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: parcel.writeInt(0)
        settleStatus?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        parcel.writeString(realAmount)
        parcel.writeString(historyUnclear)
        parcel.writeString(totalUnclear)
        parcel.writeString(unclearAmount)
        // This field defaults to an empty list, so the marker is what lets a deliberately null
        // list be told apart from an empty one (1, 0) after the round trip.
        purchaseChargeDetailVOList?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            for (item in it) {
                item.writeToParcel(parcel, flags)
            }
        } ?: parcel.writeInt(0)
        purchaseUnclearedVOList?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            for (item in it) {
                item.writeToParcel(parcel, flags)
            }
        } ?: parcel.writeInt(0)
        parcel.writeString(paidAmount)
        parcel.writeString(realPurchaseNum)
        parcel.writeString(unPurchaseNum)
        parcel.writeString(goodsAmount)
        purchasePlanOrderLinkDTOS?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            for (item in it) {
                item.writeToParcel(parcel, flags)
            }
        } ?: parcel.writeInt(0)
        // The set is written in HashSet iteration order, which is undefined, so the restored set
        // has the same members but no meaningful sequence.
        planList?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            for (item in it) {
                parcel.writeString(item)
            }
        } ?: parcel.writeInt(0)
        parcel.writeString(orderStatus)
        parcel.writeString(otherAmount)
        parcel.writeString(cancelAmount)
        parcel.writeString(discountAmount)
        parcel.writeString(beforeEditOrderPrice)
        parcel.writeString(beforeEditRealAmount)
        // Each entry becomes a key string followed by an int stock count, after the marker and
        // entry count; for example, {"s1"=3} writes 1, 1, "s1", 3.
        beforeEditSkuStock?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            for ((key, value) in it) {
                parcel.writeString(key)
                parcel.writeInt(value)
            }
        } ?: parcel.writeInt(0)

        parcel.writeString(version)
        parcel.writeString(uniqueKey)
        comeFromEdit?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: parcel.writeInt(0)
        purchaseOrderListVoList?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            for (item in it) {
                item.writeToParcel(parcel, flags)
            }
        } ?: parcel.writeInt(0)
        streamGoodsVoList?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            for (item in it) {
                item.writeToParcel(parcel, flags)
            }
        } ?: parcel.writeInt(0)
        // storeVo is a single object, so only the marker precedes ShopBean's own writeToParcel
        // output, and the reader calls ShopBean.CREATOR only when the marker is non-zero.
        storeVo?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
        comeFromLocal?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        isChecked?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: parcel.writeInt(0)
        type?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        parcel.writeStringList(manufacturerCodes)
        isMerge?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        parcel.writeStringList(sizeTitle)
        // Each value goes through writeValue, which tags it with its type; a value of a type
        // Parcel cannot marshal makes writeValue throw a RuntimeException, so printMap may hold
        // only parcel-supported values.
        printMap?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            for ((key, value) in it) {
                parcel.writeString(key)
                parcel.writeValue(value)
            }
        } ?: parcel.writeInt(0)
        // imageUrl is the last field on both sides, so a field added after it must be written here
        // and read after imageUrl in createFromParcel.
        parcel.writeStringList(imageUrl)
    }

    // The framework reaches this implementation through the CREATOR field in the companion object
    // to rebuild single instances and typed arrays.
    class Creator : Parcelable.Creator<WarehouseOrderData> {

        /**
         * Fields with non-null defaults, such as productVos, totalNum, isEdit, printFirst and the
         * charge lists, get an explicit else branch assigning null; otherwise a written null would
         * come back as 0, false, true or an empty list. Fields whose default is already null, such
         * as sourceType or status, can skip the else branch.
         */
        override fun createFromParcel(parcel: Parcel): WarehouseOrderData {

            // Starting from the no-argument constructor means every field not assigned below keeps
            // its constructor default.
            val warehouseOrderData = WarehouseOrderData()

            // 商品类
            if (parcel.readInt() != 0) {
                warehouseOrderData.productVos = ArrayList<ProductBeanNew>().apply {
                    // The range end parcel.readInt() is evaluated once, before the first element,
                    // so it consumes exactly the count written after the marker; a count of 0
                    // yields an empty list.
                    for (i in 0 until parcel.readInt()) {
                        add(ProductBeanNew.CREATOR.createFromParcel(parcel))
                    }
                }
            } else {
                // productVos defaults to an empty list, so without this assignment a list written
                // as null would come back empty.
                warehouseOrderData.productVos = null
            }

            // Each readString consumes the next string slot, so these nine reads must stay in the
            // same order as the writeString calls for orderAmount through supplierPhone.
            warehouseOrderData.orderAmount = parcel.readString()// 订单金额
            warehouseOrderData.id = parcel.readString()// 订单ID
            warehouseOrderData.hangupOrderId = parcel.readString()// 挂单ID
            warehouseOrderData.storageId = parcel.readString()// 仓库ID
            warehouseOrderData.storageString = parcel.readString()// 仓库名称
            warehouseOrderData.supplier = parcel.readString()// 供应商
            warehouseOrderData.supplierId = parcel.readString()// 供应商ID
            warehouseOrderData.supplierAddress = parcel.readString()// 供应商地址
            warehouseOrderData.supplierPhone = parcel.readString()// 供应商联系电话

            // 来源类型
            if (parcel.readInt() != 0) {
                // sourceType already defaults to null, so a 0 marker simply leaves it null.
                warehouseOrderData.sourceType = parcel.readInt()
            }

            // 订货总数量
            if (parcel.readInt() != 0) {
                warehouseOrderData.totalNum = parcel.readInt()
            } else {
                // totalNum defaults to 0, so null must be assigned here to keep an absent value
                // distinct from a real zero.
                warehouseOrderData.totalNum = null
            }

            // 出售数量
            if (parcel.readInt() != 0) {
                warehouseOrderData.saleNum = parcel.readInt()
            } else {
                warehouseOrderData.saleNum = null
            }

            // 剩余退货数量
            if (parcel.readInt() != 0) {
                warehouseOrderData.refundNum = parcel.readInt()
            } else {
                warehouseOrderData.refundNum = null
            }

            // 订货总金额
            warehouseOrderData.totalPrice = parcel.readString()

            // 退货金额
            if (parcel.readInt() != 0) {
                // readDouble matches the writeDouble used for refundAmount; the null branch
                // overrides the 0.0 default.
                warehouseOrderData.refundAmount = parcel.readDouble()
            } else {
                warehouseOrderData.refundAmount = null
            }

            // 是否是编辑 true:是 false:新建
            if (parcel.readInt() != 0) {
                // The second int decodes the boolean: non-zero is true, so 1 gives true and 0
                // gives false.
                warehouseOrderData.isEdit = parcel.readInt() != 0
            } else {
                warehouseOrderData.isEdit = null
            }

            warehouseOrderData.purchaseNo = parcel.readString()// 订单编号
            warehouseOrderData.purchaseStatus = parcel.readString()// 订单状态（3:已完成 4:已作废）
            warehouseOrderData.purchaseType = parcel.readString()// 订单类型（1:入库 2:退货 3:换货）

            // 来源
            if (parcel.readInt() != 0) {
                warehouseOrderData.purchaseSourceType = parcel.readInt()
            }
            warehouseOrderData.remark = parcel.readString()// 备注
            warehouseOrderData.creatorString = parcel.readString()// 入库人姓名
            warehouseOrderData.employeeId = parcel.readString()// 员工ID
            warehouseOrderData.employeeName = parcel.readString()// 员工名称
            warehouseOrderData.gmtCreate = parcel.readString()// 创建时间
            warehouseOrderData.saleCategoryId = parcel.readString()// 采购单ID

            // 预定单商品集合
            if (parcel.readInt() != 0) {
                warehouseOrderData.purchasePlanGoodsListVos = ArrayList<PurchasePlanGoodsVos>().apply {
                    for (i in 0 until parcel.readInt()) {
                        add(PurchasePlanGoodsVos.CREATOR.createFromParcel(parcel))
                    }
                }
            }
            warehouseOrderData.channelSource = parcel.readString()// 渠道
            warehouseOrderData.orderMark = parcel.readString()// 订单标识

            // 单据状态
            if (parcel.readInt() != 0) {
                warehouseOrderData.status = parcel.readInt()
            }

            // 小票状态
            if (parcel.readInt() != 0) {
                warehouseOrderData.factoryStatus = parcel.readInt()
            }

            // 挂单ID
            if (parcel.readInt() != 0) {
                // readLong matches writeLong for outReceiptId; reading an int here would leave
                // part of the long unread and misalign everything after it.
                warehouseOrderData.outReceiptId = parcel.readLong()
            }

            warehouseOrderData.available = parcel.readString()// 本地采购单号
            // 是否已通过 OCR 录入
            if (parcel.readInt() != 0) {
                warehouseOrderData.fromOCR = parcel.readInt() != 0
            } else {
                warehouseOrderData.fromOCR = null
            }

            // 打印次数
            if (parcel.readInt() != 0) {
                warehouseOrderData.printTimes = parcel.readInt()
            } else {
                warehouseOrderData.printTimes = null
            }

            // 是否已打印过
            if (parcel.readInt() != 0) {
                warehouseOrderData.isPrint = parcel.readInt()
            } else {
                warehouseOrderData.isPrint = null
            }

            // 错误信息
            warehouseOrderData.expireData = parcel.createStringArrayList()
            warehouseOrderData.configId = parcel.readString()
            warehouseOrderData.noticeMsg = parcel.readString()

            warehouseOrderData.totalNumAndPrice = parcel.readString()// 订单数量+订货金额（展示）
            // 是否首次打印
            if (parcel.readInt() != 0) {
                // printFirst defaults to true, so a written null has to be assigned explicitly, or
                // it would be restored as true.
                warehouseOrderData.printFirst = parcel.readInt() != 0
            } else {
                warehouseOrderData.printFirst = null
            }
            // 未结清状态
            if (parcel.readInt() != 0) {
                warehouseOrderData.settleStatus = parcel.readInt()
            } else {
                warehouseOrderData.settleStatus = null
            }
            warehouseOrderData.realAmount = parcel.readString()// 实际发生的总金额
            warehouseOrderData.historyUnclear = parcel.readString()// 历史未清
            warehouseOrderData.totalUnclear = parcel.readString()// 合计未清
            warehouseOrderData.unclearAmount = parcel.readString()// 本单未清


            // The charge-detail list uses the same marker, count and entries layout with
            // OrderChargeItem.CREATOR; null is set explicitly because the field defaults to an
            // empty list.
            if (parcel.readInt() != 0) {
                warehouseOrderData.purchaseChargeDetailVOList = ArrayList<OrderChargeItem>().apply {
                    for (i in 0 until parcel.readInt()) {
                        add(OrderChargeItem.CREATOR.createFromParcel(parcel))
                    }
                }
            } else {
                warehouseOrderData.purchaseChargeDetailVOList = null
            }

            // The uncleared write-off entries use the same layout with
            // PurchaseWriteOffBean.CREATOR, and the explicit null again overrides the empty-list
            // default.
            if (parcel.readInt() != 0) {
                warehouseOrderData.purchaseUnclearedVOList = ArrayList<PurchaseWriteOffBean>().apply {
                    for (i in 0 until parcel.readInt()) {
                        add(PurchaseWriteOffBean.CREATOR.createFromParcel(parcel))
                    }
                }
            } else {
                warehouseOrderData.purchaseUnclearedVOList = null
            }

            warehouseOrderData.paidAmount = parcel.readString()// 实付金额

            warehouseOrderData.realPurchaseNum = parcel.readString()// 实购数量
            warehouseOrderData.unPurchaseNum = parcel.readString()// 待购买数量
            warehouseOrderData.goodsAmount = parcel.readString()// 实购金额

            // 预定列表
            if (parcel.readInt() != 0) {
                warehouseOrderData.purchasePlanOrderLinkDTOS = ArrayList<WarehouseReserveDesc>().apply {
                    for (i in 0 until parcel.readInt()) {
                        add(WarehouseReserveDesc.CREATOR.createFromParcel(parcel))
                    }
                }
            }

            // 关联预定单id集合
            if (parcel.readInt() != 0) {
                // The count is read into a local first, so a single read both sizes the HashSet
                // and bounds the loop.
                val size = parcel.readInt()
                warehouseOrderData.planList = HashSet<String>(size).apply {
                    for (i in 0 until size) {
                        // readString returns a nullable value, so null is replaced by "" to keep
                        // the set's non-null String element type.
                        add(parcel.readString() ?: "")
                    }
                }
            }

            warehouseOrderData.orderStatus = parcel.readString()
            warehouseOrderData.otherAmount = parcel.readString()// 其它费用
            warehouseOrderData.cancelAmount = parcel.readString()// 抹零金额
            warehouseOrderData.discountAmount = parcel.readString()// 优惠金额
            warehouseOrderData.beforeEditOrderPrice = parcel.readString()// 修改前订单金额
            warehouseOrderData.beforeEditRealAmount = parcel.readString()// 修改前应付金额

            // 修改前商品库存集合
            if (parcel.readInt() != 0) {
                val size = parcel.readInt()
                warehouseOrderData.beforeEditSkuStock = HashMap<String, Int>(size).apply {
                    for (i in 0 until size) {
                        // Kotlin evaluates arguments left to right, so the key string is read
                        // before its int stock value, matching the order in which the writer
                        // emitted each pair.
                        put(parcel.readString() ?: "", parcel.readInt())
                    }
                }
            }

            warehouseOrderData.version = parcel.readString()// 版本号
            warehouseOrderData.uniqueKey = parcel.readString()// 唯一key
            if (parcel.readInt() != 0) {
                warehouseOrderData.comeFromEdit = parcel.readInt() != 0
            } else {
                warehouseOrderData.comeFromEdit = null
            }

            if (parcel.readInt() != 0) {
                warehouseOrderData.purchaseOrderListVoList = ArrayList<PurchaseOrderBean>().apply {
                    for (i in 0 until parcel.readInt()) {
                        add(PurchaseOrderBean.CREATOR.createFromParcel(parcel))
                    }
                }
            }
            // 商品流水
            if (parcel.readInt() != 0) {
                warehouseOrderData.streamGoodsVoList = ArrayList<StreamGoodsVoList>().apply {
                    for (i in 0 until parcel.readInt()) {
                        add(StreamGoodsVoList.CREATOR.createFromParcel(parcel))
                    }
                }
            }

            // A 0 marker means storeVo was null; otherwise ShopBean.CREATOR consumes exactly the
            // bytes that ShopBean.writeToParcel wrote.
            warehouseOrderData.storeVo = if (parcel.readInt() == 0) null
            else ShopBean.CREATOR.createFromParcel(parcel)// 门店信息

            // 判断单据是新建还是编辑
            if (parcel.readInt() != 0) {
                warehouseOrderData.comeFromLocal = parcel.readInt()
            }

            // 订单列表中是否选中
            if (parcel.readInt() != 0) {
                warehouseOrderData.isChecked = parcel.readInt() != 0
            } else {
                warehouseOrderData.isChecked = null
            }

            // 单据类型
            if (parcel.readInt() != 0) {
                warehouseOrderData.type = parcel.readInt()
            }

            // createStringArrayList mirrors writeStringList and returns null when the writer had
            // null, so no marker is read before manufacturerCodes.
            warehouseOrderData.manufacturerCodes = parcel.createStringArrayList()

            if (parcel.readInt() != 0) {
                warehouseOrderData.isMerge = parcel.readInt()
            }

            warehouseOrderData.sizeTitle = parcel.createStringArrayList()

            // 打印信息
            if (parcel.readInt() != 0) {
                warehouseOrderData.printMap = HashMap<String, Any>().apply {
                    for (i in 0 until parcel.readInt()) {
                        // readValue needs a class loader to rebuild typed values, and
                        // WarehouseOrderData's loader is passed so that app classes can be
                        // resolved. The key is read before the value, matching writeString
                        // followed by writeValue, and a null key becomes "".
                        put(parcel.readString() ?: "", parcel.readValue(WarehouseOrderData::class.java.classLoader))
                    }
                }
            }

            warehouseOrderData.imageUrl = parcel.createStringArrayList()



            // Every field written by writeToParcel has now been read, which leaves the parcel
            // positioned just after this object for whatever an enclosing parcel reads next.
            return warehouseOrderData
        }

        /**
         * The framework uses this to allocate typed arrays when unparcelling an array of these
         * objects; every slot starts as null.
         */
        override fun newArray(size: Int): Array<WarehouseOrderData?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WarehouseOrderData> = Creator()
    }
}
