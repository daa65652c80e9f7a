/*
 * Builds the parameter maps sent with export requests for orders, customer bills, supplier bills,
 * goods and distribution. Each builder returns a new HashMap. The order builder also returns an
 * export type chosen from the person type. The distribution map uses the type, selectIdList and
 * storeId keys that ExportParamParser reads.
 */
package com.talderia.simple_order.export

import com.talderia.simple_order.data.SimpleOrderListSearch

object ExportParamBuilder {

    fun buildOrderExportParam(
        personType: Int,
        exportWayType: Int,
        searchData: SimpleOrderListSearch,
        selectAll: Boolean,
        excludeIdList: List<String>,
        selectIdList: List<String>
    ): Pair<Int, HashMap<String, Any?>> {
        // Person type 2 selects the purchase-order export; every other value falls back to sales
        // order.
        val type = if (personType == 2) ExportType.PURCHASE_ORDER else ExportType.SALES_ORDER
        val data = HashMap<String, Any?>()
        // The time range is added in both branches, even when the times are null.
        data["type"] = exportWayType
        data["selectAll"] = selectAll
        data["startTime"] = searchData.startTime
        data["endTime"] = searchData.endTime

        // With selectAll, the filter fields and the ids to exclude are sent. Otherwise only the
        // picked ids are sent, and the filter keys are left out entirely rather than set to null.
        if (selectAll) {
            data["excludeIdList"] = excludeIdList
            data["searchParam"] = searchData.searchParam
            data["orderStatus"] = searchData.orderStatus
            data["settleStatus"] = searchData.settleStatus
            data["orderBalance"] = searchData.orderBalance
            data["printFlag"] = searchData.printFlag
            // This key is added only when the value is non-null, and it is stored as its toInt
            // result.
            searchData.hasHxRecord?.let { data["hasHxRecord"] = it.toInt() }
            // An empty settleWayId or isEdit is left out instead of being sent as an empty string.
            searchData.settleWayId?.takeIf { it.isNotEmpty() }?.let {
                data["settleWayId"] = it
            }
            searchData.isEdit?.takeIf { it.isNotEmpty() }?.let {
                data["isEdit"] = it
            }
        } else {
            data["selectIdList"] = selectIdList
        }
        return Pair(type, data)
    }

    fun buildCustomerBillExportParam(
        customerId: String,
        type: Int,
        createTimeStart: String?,
        createTimeEnd: String?,
        settleStatus: String?,
        exportRemarks: Boolean,
        exportBlank: Boolean,
        exportAddress: Boolean
    ): HashMap<String, Any?> {
        val data = HashMap<String, Any?>()
        data["customerId"] = customerId
        // The format is fixed to excel. The nullable dates and status are still put in when null,
        // so these keys are always present.
        data["formatType"] = "excel"
        data["type"] = type
        data["exportRemarks"] = exportRemarks
        data["exportBlank"] = exportBlank
        data["exportAddress"] = exportAddress
        data["createTimeStart"] = createTimeStart
        data["createTimeEnd"] = createTimeEnd
        data["settleStatus"] = settleStatus
        return data
    }

    fun buildSupplierBillExportParam(
        supplierId: String,
        type: Int,
        startDate: String?,
        endDate: String?,
        settleStatus: String?
    ): HashMap<String, Any?> {
        val data = HashMap<String, Any?>()
        data["supplierId"] = supplierId
        data["type"] = type
        // Null dates and status stay in the map as null values.
        data["startDate"] = startDate
        data["endDate"] = endDate
        data["settleStatus"] = settleStatus
        return data
    }

    fun buildGoodsExportParam(): HashMap<String, Any?> {
        val data = HashMap<String, Any?>()
        // This is a fixed query: select everything with isEnable 1 and nothing excluded.
        data["isEnable"] = 1
        data["excludeIdList"] = emptyList<String>()
        data["selectAll"] = true
        return data
    }

    fun buildDistributionExportParam(
        type: Int,
        selectIdList: List<String>,
        storeId: String? = null
    ): HashMap<String, Any?> {
        val data = HashMap<String, Any?>()
        data["type"] = type
        data["selectIdList"] = selectIdList
        // A null or blank storeId leaves the key out; the parser then falls back to the current
        // shop.
        storeId?.takeIf { it.isNotBlank() }?.let {
            data["storeId"] = it
        }
        return data
    }
}
