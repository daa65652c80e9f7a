package com.talderia.core.h5

/**
 * What the H5 pages call through androidJSBridge (MobileJsInterface hands each call on).
 */
interface JsListener {
    fun getToken(): String

    fun yeb_feedback_success()

    fun yeb_token_past_due()

    fun yeb_token_invalid()

    fun yeb_scan()

    fun yeb_fuction_setting_shoppingMall(string: String?)

    fun yeb_customer_paymentRecord_click(string: String?)

    fun yeb_fuction_setting_payApplication(string: String?)

    fun yeb_fuction_setting_classroom()

    fun passParams()

    fun passParams(text: String)

    fun getApiData()

    fun yeb_fuction_setting_integral()

    fun yeb_fuction_setting_supplier()

    fun yeb_customer_pickingRecord_click(map: String?)

    fun yeb_statistics_chart_click()

    fun yeb_fuction_list_click(map: String?)

    fun getSystemInfo(): String

    fun navigateTo(text: String)

    fun appShowPicDialog(imgArray: String?)

    fun navigateBack(text: String): String

    fun getUserInfo(): String

    fun callPlatform(map: String?): String

    fun yeb_statistics_description_click()

    fun yeb_supplier_edit_info(query: String?)

    fun yeb_statistics_click(query: String?)

    fun valueTransmitToH5(text: String)

    fun yeb_supplier_bill_list(query: String?)

    fun yeb_order_list_deliver_goods(query: String?)

    fun yeb_jump_goods(query: String?)

    fun getPrintPreviewPic(query: String?)

    fun yeb_jump_coupon_list()

    fun yeb_jump_activity_list(query: String?)

    fun yeb_jump_deliver_activity(text: String)

    fun datePickerParamsRangePicker(params: String?)

    fun yeb_supplier_bill_list_click(query: String?)

    fun yeb_order_list_click(query: String?)

    fun yeb_setOptionParams(params: String?)

    fun statisticsAuthority(): String

    fun datePickerParams(params: String?)

    fun datePicker()

    fun combinedTimeControlParams(params: String?)

    fun datePickerNewParams(params: String?)

    fun customerAuthority()

    fun supplierAuthority()

    fun yeb_customer_recharge_click(query: String?)

    fun yeb_get_auth_method(): String

    fun statisticsIndex(): String

    fun closeNotice()

    fun yeb_statistics_current_index_click(staticIndext: String?)

    fun yeb_customer_integral_list(query: String?)

    fun yeb_customer_bill_list(query: String?)

    fun yeb_customer_bill_list_click(query: String?)

    fun yeb_fuction_profit_analysis(query: String?)

    fun show_customer_code(query: String?)

    fun yeb_download_img(query: String?)

    fun yeb_click_agent(mobclickAgent: String?)

    fun jumpPosConfig()

    fun showToast(text: String): String

    fun needRefreshResource()

    fun needForcedUpdate(message: String?)

    fun yeb_custom_print_set(customPrintParam: String?)

    fun yeb_custom_export(customExportParam: String?)

    fun yeb_custom_hx(customHxParam: String?)

    fun showLoading(str: String?): String

    fun hideLoading(str: String?): String

    fun showModal(jsonstr: String?)

    fun key_entry(query: String?)

    fun yeb_fuction_setting_orderOnline()

    fun yeb_fuction_setting_tiktokStore(query: String?)
}
