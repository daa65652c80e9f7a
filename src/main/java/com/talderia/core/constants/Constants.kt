/*
 * Holds the app's storage keys, origin codes, printer choice lists, and the settings and page
 * state set while the app runs. Everything sits in one companion object, so each value is a single
 * process-wide copy. The const keys and codes never change. The @JvmField vars and the maps and
 * lists are written by whatever loads settings or opens a page and are read by all other code, so
 * a write made on one page shows on every other. Collections declared with val keep one instance
 * for the whole run and are filled in place, while those declared with var can be replaced by a
 * new instance.
 */
package com.talderia.core.constants

import com.talderia.core.data.CancelLimitDTO
import com.talderia.core.data.PrintTypeData
import com.talderia.core.data.PrintTypeDatas
import com.talderia.core.data.RetainDaysData

/**
 * App-wide keys and codes, and the settings the app loads at start and keeps in memory.
 * Mutable values are @JvmField so that the get/set functions some callers use do not clash with
 * generated accessors.
 */
class Constants {
    /**
     * Constants has no instance members, so every use goes through this companion.
     */
    companion object {
        // Storage keys
        const val KEY_APP_VERSION = "key_app_version"
        const val KEY_APP_VERSION_CODE = "key_app_version_code"
        const val KEY_TYPE_SQ = "key_type_sq"
        const val IP_KEY = "ip_key"
        const val KEY_GOODS_MANAGE_USE_SCAN_TYPE = "key_goods_manage_use_scan_type"
        const val KEY_ASSOCIATION_STOCK_SHOW = "key_association_stock_show"
        const val KEY_ASSOCIATION_COST_PRICE_SHOW = "key_association_cost_price_show"
        const val KEY_ASSOCIATION_COST_PRICE_NAME = "key_association_cost_price_name"
        const val KEY_ASSOCIATION_BASE_SETTING_ID = "key_association_base_setting_id"
        /**
         * Unlike its neighbours this is a plain val, not const, so Java code reaches it through a
         * generated getter on the companion rather than as a static constant.
         */
        val KEY_AUTH_DATA_TREE = "key_auth_data_tree"
        const val key_sensitive_list = "key_sensitive_list"
        const val key_system_config_map = "key_system_config_map"
        const val key_list_data_config_map = "key_list_data_config_map"
        const val key_store_manager_permission = "key_store_manager_permission"
        const val key_storage_manager_permission = "key_storage_manager_permission"
        const val SALES_USER_ID_KEY = "sales_user_id_key"
        const val SALES_USER_NAME_KEY = "sales_user_name_key"
        const val PURCHASE_USER_ID_KEY = "purchase_user_id_key"
        const val PURCHASE_USER_NAME_KEY = "purchase_user_name_key"
        const val PICKER_FILTER_DATETIME_FOR_SALES_HISTORY_ORDER_LIST_KEY = "picker_filter_datetime_for_sales_history_order_list_key"
        const val PICKER_FILTER_DATETIME_FOR_PURCHASE_HISTORY_ORDER_LIST_KEY = "picker_filter_datetime_for_purchase_history_order_list_key"
        const val PICKER_FILTER_DATETIME_FOR_SALES_COME_AND_GO_LIST_KEY = "picker_filter_datetime_for_sales_come_and_go_list_key"
        const val PICKER_FILTER_DATETIME_FOR_PURCHASE_COME_AND_GO_LIST_KEY = "picker_filter_datetime_for_purchase_come_and_go_list_key"
        const val PICKER_FILTER_DATETIME_FOR_EXPENSES_LIST_KEY = "picker_filter_datetime_for_expenses_list_key"
        const val PICKER_FILTER_DATETIME_FOR_FLUTTER_PAGE_KEY = "picker_filter_datetime_for_flutter_page_key"

        // Where a scan or an order page was opened from
        const val WAREHOUSING_COMING = 1
        /**
         * Origin codes run from 1 to 11 with no gaps or repeats, counting WAREHOUSING_COMING. A
         * new origin needs an unused number, or pages that compare these codes cannot tell two
         * origins apart.
         */
        const val ALLOT_COMING = 2
        const val INVENTORY_COMING = 3
        const val SALE_ORDER_COMING = 4
        const val WAREHOUSING_RESERVE_COMING = 5
        const val SCAN_DELIVER = 6
        const val RETURN_PRODUCT_COMING = 7
        const val ALLOT_COMING_WAREHOUSING = 8
        const val CHANNEL_SCAN_RECEIVE = 9
        const val RESERVE_PRODUCT_COMING = 10
        const val CHAIN_COMING = 11

        // Printing
        const val PRINTER_CONNECT_TYPE_BLUETOOTH = 1
        const val PRINTER_CONNECT_TYPE_WIFI = 2
        const val printer_JB = 1
        const val PRINT_CUT_GOODS = 16
        /**
         * PRINT_CUT_GOODS and PRINT_CUT_CODE share the value 16, so a comparison against one also
         * matches the other.
         */
        const val PRINT_CUT_CODE = 16
        /**
         * A divider of 48 dashes, paired by name with the "80" size in printSizeLists.
         * printLine110 holds 64 dashes for "110".
         */
        val printLine80 = "-".repeat(48)
        val printLine110 = "-".repeat(64)
        /**
         * listOf makes both of these lists empty and read-only, so a contains check on them is
         * false for any value. specialDeviceMap is mutable but also starts empty.
         */
        val PRINT_NEED_GONE_TYPE = listOf<Int?>()
        val SPECIAL_DEVICE = listOf<String>()
        val specialDeviceMap = HashMap<String, String>()
        /**
         * printTypeList and printWifiTypeList hold equal entries but are separate ArrayLists, so
         * editing one leaves the other as it is. Their ids are the strings "1" and "2".
         */
        val printTypeList = arrayListOf(PrintTypeDatas("1", "票据打印机"), PrintTypeDatas("2", "标签打印机"))
        val printWifiTypeList = arrayListOf(PrintTypeDatas("1", "票据打印机"), PrintTypeDatas("2", "标签打印机"))
        val printSizeLists = arrayListOf(PrintTypeDatas("1", "80"), PrintTypeDatas("2", "110"))
        val skuPrintSizeLists = arrayListOf(PrintTypeDatas("1", "40*30"), PrintTypeDatas("2", "50*30"))
        val wrappingPrintSizeLists = arrayListOf(PrintTypeDatas("1", "80"), PrintTypeDatas("2", "110"))
        /**
         * Unlike the lists above, these ids are Ints (PrintTypeData), from 1 to 3.
         */
        val customBillTypeList = arrayListOf(PrintTypeData(1, "销售小票"), PrintTypeData(2, "商品标签"), PrintTypeData(3, "采购小票"))
        @JvmField var useCustomPrintType = true
        @JvmField var useYunCustomPrintType = false

        const val SALE_ORDER_MAX = 500

        // Object storage ("": the backend's own address, UrlConstants.domain)
        const val ENDPOINT = ""
        const val bucketName = "bucket"
        const val ACCESS_KEY_ID = "access_key_id"
        const val ACCESS_KEY_SECRET = "access_key_secret"

        // Settings loaded at start
        @JvmField val systemConfigMap = HashMap<String, String>()
        /**
         * A var, unlike systemConfigMap, so it can be replaced whole. Code that kept the earlier
         * map does not see the replacement.
         */
        @JvmField var sensitiveMap = HashMap<String, String?>()
        @JvmField val sensitiveList = ArrayList<String>()
        @JvmField var listDataConfigMap = HashMap<String, Int>()
        @JvmField val rolePermissionData = ArrayList<String>()
        /**
         * Both stay null until a value is assigned, so readers must handle null.
         */
        @JvmField var retainDays: RetainDaysData? = null
        @JvmField var orderEditLimit: CancelLimitDTO? = null
        @JvmField var storeManagerPermission = ""
        @JvmField var storageManagerPermission = ""
        /**
         * Has three states: null until set, then true or false. A check of == true treats the
         * unset state as false.
         */
        @JvmField var tenantTypeIsRetail: Boolean? = null
        /**
         * Until assigned, these start at 0, 0 and the given name.
         */
        @JvmField var associationStockShow = 0
        @JvmField var associationCostPriceShow = 0
        @JvmField var associationCostPriceName = "进货价"
        @JvmField var baseSettingId: Long? = null
        /**
         * Nullable, yet they start at 0, 1 and 1 rather than null.
         */
        @JvmField var COMBINE_CONTENT_DISPLAY: Int? = 0
        @JvmField var CUSTOMER_BILL_SHOW: Int? = 1
        @JvmField var SUPPLIER_BILL_SHOW: Int? = 1
        @JvmField var todayIsEnableDate: String? = null
        @JvmField var hasIdentifyCustomId: String? = null
        @JvmField var GTUI_CID: String? = null
        @JvmField var STATIC_H5_INDEXT = ""

        // Page state
        @JvmField var intentData: Any? = null
        @JvmField var useScanType = true
        @JvmField var SCAN_PLAY_VOICE = true
        @JvmField var checkedTypeIsSell = 0
        @JvmField var PRODUCT_CHOSE_POSITION = 0
        @JvmField var IS_USE_EDIT_ORDER_PAGE = false
        @JvmField var ORDER_SALE_PAGE_IS_EMPTY = true
        @JvmField var CURRENT_ORDER_TYPE: String? = null
        @JvmField var NEED_REFRESH_H5PAGE = false
        @JvmField var NEED_FINISH_H5PAGE = false
        @JvmField var NEED_HX_SUCCESS_CALLBACK = false
        @JvmField var HX_DETAIL_FROM_H5 = false
        @JvmField var REFRESH_RESOURCE_TIME_OUT = 0L
        var REFRESH_TOKEN_TIME_OUT = 0L
        @JvmField var selectedServerType = 0

        /**
         * These return the live objects, not copies, so changes made to a returned map show up in
         * Constants.
         */
        fun getSystemConfigMap() = systemConfigMap
        fun getSensitiveMap() = sensitiveMap
        fun getAssociationStockShow() = associationStockShow
        fun getAssociationCostPriceShow() = associationCostPriceShow
        fun getAssociationCostPriceName() = associationCostPriceName
        fun getGTUI_CID() = GTUI_CID
        /**
         * Each setter assigns the value as given, with no checks.
         */
        fun setIntentData(data: Any?) {
            intentData = data
        }
        fun setTodayIsEnableDate(date: String?) {
            todayIsEnableDate = date
        }
        fun setSelectedServerType(type: Int) {
            selectedServerType = type
        }
        fun setHasIdentifyCustomId(id: String?) {
            hasIdentifyCustomId = id
        }
    }
}
