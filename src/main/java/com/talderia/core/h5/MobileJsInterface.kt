package com.talderia.core.h5

import android.webkit.JavascriptInterface

/**
 * The object added to the web view as androidJSBridge: each page call is handed to the JsListener;
 * with none set (the page is closing), calls do nothing and answers are empty.
 */
class MobileJsInterface {
    private var jsListener: JsListener? = null

    fun setJsListener(jsListener: JsListener?) {
        this.jsListener = jsListener
    }

    @JavascriptInterface
    fun getToken(): String = jsListener?.getToken() ?: ""

    @JavascriptInterface
    fun yeb_feedback_success() {
        jsListener?.yeb_feedback_success()
    }

    @JavascriptInterface
    fun yeb_token_past_due() {
        jsListener?.yeb_token_past_due()
    }

    @JavascriptInterface
    fun yeb_token_invalid() {
        jsListener?.yeb_token_invalid()
    }

    @JavascriptInterface
    fun yeb_scan() {
        jsListener?.yeb_scan()
    }

    @JavascriptInterface
    fun yeb_fuction_setting_shoppingMall(string: String?) {
        jsListener?.yeb_fuction_setting_shoppingMall(string)
    }

    @JavascriptInterface
    fun yeb_customer_paymentRecord_click(string: String?) {
        jsListener?.yeb_customer_paymentRecord_click(string)
    }

    @JavascriptInterface
    fun yeb_fuction_setting_payApplication(string: String?) {
        jsListener?.yeb_fuction_setting_payApplication(string)
    }

    @JavascriptInterface
    fun yeb_fuction_setting_classroom() {
        jsListener?.yeb_fuction_setting_classroom()
    }

    @JavascriptInterface
    fun passParams() {
        jsListener?.passParams()
    }

    @JavascriptInterface
    fun passParams(text: String) {
        jsListener?.passParams(text)
    }

    @JavascriptInterface
    fun getApiData() {
        jsListener?.getApiData()
    }

    @JavascriptInterface
    fun yeb_fuction_setting_integral() {
        jsListener?.yeb_fuction_setting_integral()
    }

    @JavascriptInterface
    fun yeb_fuction_setting_supplier() {
        jsListener?.yeb_fuction_setting_supplier()
    }

    @JavascriptInterface
    fun yeb_customer_pickingRecord_click(map: String?) {
        jsListener?.yeb_customer_pickingRecord_click(map)
    }

    @JavascriptInterface
    fun yeb_statistics_chart_click() {
        jsListener?.yeb_statistics_chart_click()
    }

    @JavascriptInterface
    fun yeb_fuction_list_click(map: String?) {
        jsListener?.yeb_fuction_list_click(map)
    }

    @JavascriptInterface
    fun getSystemInfo(): String = jsListener?.getSystemInfo() ?: ""

    @JavascriptInterface
    fun navigateTo(text: String) {
        jsListener?.navigateTo(text)
    }

    @JavascriptInterface
    fun appShowPicDialog(imgArray: String?) {
        jsListener?.appShowPicDialog(imgArray)
    }

    @JavascriptInterface
    fun navigateBack(text: String): String = jsListener?.navigateBack(text) ?: ""

    @JavascriptInterface
    fun getUserInfo(): String = jsListener?.getUserInfo() ?: ""

    @JavascriptInterface
    fun callPlatform(map: String?): String = jsListener?.callPlatform(map) ?: ""

    @JavascriptInterface
    fun yeb_statistics_description_click() {
        jsListener?.yeb_statistics_description_click()
    }

    @JavascriptInterface
    fun yeb_supplier_edit_info(query: String?) {
        jsListener?.yeb_supplier_edit_info(query)
    }

    @JavascriptInterface
    fun yeb_statistics_click(query: String?) {
        jsListener?.yeb_statistics_click(query)
    }

    @JavascriptInterface
    fun valueTransmitToH5(text: String) {
        jsListener?.valueTransmitToH5(text)
    }

    @JavascriptInterface
    fun yeb_supplier_bill_list(query: String?) {
        jsListener?.yeb_supplier_bill_list(query)
    }

    @JavascriptInterface
    fun yeb_order_list_deliver_goods(query: String?) {
        jsListener?.yeb_order_list_deliver_goods(query)
    }

    @JavascriptInterface
    fun yeb_jump_goods(query: String?) {
        jsListener?.yeb_jump_goods(query)
    }

    @JavascriptInterface
    fun getPrintPreviewPic(query: String?) {
        jsListener?.getPrintPreviewPic(query)
    }

    @JavascriptInterface
    fun yeb_jump_coupon_list() {
        jsListener?.yeb_jump_coupon_list()
    }

    @JavascriptInterface
    fun yeb_jump_activity_list(query: String?) {
        jsListener?.yeb_jump_activity_list(query)
    }

    @JavascriptInterface
    fun yeb_jump_deliver_activity(text: String) {
        jsListener?.yeb_jump_deliver_activity(text)
    }

    @JavascriptInterface
    fun datePickerParamsRangePicker(params: String?) {
        jsListener?.datePickerParamsRangePicker(params)
    }

    @JavascriptInterface
    fun yeb_supplier_bill_list_click(query: String?) {
        jsListener?.yeb_supplier_bill_list_click(query)
    }

    @JavascriptInterface
    fun yeb_order_list_click(query: String?) {
        jsListener?.yeb_order_list_click(query)
    }

    @JavascriptInterface
    fun yeb_setOptionParams(params: String?) {
        jsListener?.yeb_setOptionParams(params)
    }

    @JavascriptInterface
    fun statisticsAuthority(): String = jsListener?.statisticsAuthority() ?: ""

    @JavascriptInterface
    fun datePickerParams(params: String?) {
        jsListener?.datePickerParams(params)
    }

    @JavascriptInterface
    fun datePicker() {
        jsListener?.datePicker()
    }

    @JavascriptInterface
    fun combinedTimeControlParams(params: String?) {
        jsListener?.combinedTimeControlParams(params)
    }

    @JavascriptInterface
    fun datePickerNewParams(params: String?) {
        jsListener?.datePickerNewParams(params)
    }

    @JavascriptInterface
    fun customerAuthority() {
        jsListener?.customerAuthority()
    }

    @JavascriptInterface
    fun supplierAuthority() {
        jsListener?.supplierAuthority()
    }

    @JavascriptInterface
    fun yeb_customer_recharge_click(query: String?) {
        jsListener?.yeb_customer_recharge_click(query)
    }

    @JavascriptInterface
    fun yeb_get_auth_method(): String = jsListener?.yeb_get_auth_method() ?: ""

    @JavascriptInterface
    fun statisticsIndex(): String = jsListener?.statisticsIndex() ?: ""

    @JavascriptInterface
    fun closeNotice() {
        jsListener?.closeNotice()
    }

    @JavascriptInterface
    fun yeb_statistics_current_index_click(staticIndext: String?) {
        jsListener?.yeb_statistics_current_index_click(staticIndext)
    }

    @JavascriptInterface
    fun yeb_customer_integral_list(query: String?) {
        jsListener?.yeb_customer_integral_list(query)
    }

    @JavascriptInterface
    fun yeb_customer_bill_list(query: String?) {
        jsListener?.yeb_customer_bill_list(query)
    }

    @JavascriptInterface
    fun yeb_customer_bill_list_click(query: String?) {
        jsListener?.yeb_customer_bill_list_click(query)
    }

    @JavascriptInterface
    fun yeb_fuction_profit_analysis(query: String?) {
        jsListener?.yeb_fuction_profit_analysis(query)
    }

    @JavascriptInterface
    fun show_customer_code(query: String?) {
        jsListener?.show_customer_code(query)
    }

    @JavascriptInterface
    fun yeb_download_img(query: String?) {
        jsListener?.yeb_download_img(query)
    }

    @JavascriptInterface
    fun yeb_click_agent(mobclickAgent: String?) {
        jsListener?.yeb_click_agent(mobclickAgent)
    }

    @JavascriptInterface
    fun jumpPosConfig() {
        jsListener?.jumpPosConfig()
    }

    @JavascriptInterface
    fun showToast(text: String): String = jsListener?.showToast(text) ?: ""

    @JavascriptInterface
    fun needRefreshResource() {
        jsListener?.needRefreshResource()
    }

    @JavascriptInterface
    fun needForcedUpdate(message: String?) {
        jsListener?.needForcedUpdate(message)
    }

    @JavascriptInterface
    fun yeb_custom_print_set(customPrintParam: String?) {
        jsListener?.yeb_custom_print_set(customPrintParam)
    }

    @JavascriptInterface
    fun yeb_custom_export(customExportParam: String?) {
        jsListener?.yeb_custom_export(customExportParam)
    }

    @JavascriptInterface
    fun yeb_custom_hx(customHxParam: String?) {
        jsListener?.yeb_custom_hx(customHxParam)
    }

    @JavascriptInterface
    fun showLoading(str: String?): String = jsListener?.showLoading(str) ?: ""

    @JavascriptInterface
    fun hideLoading(str: String?): String = jsListener?.hideLoading(str) ?: ""

    @JavascriptInterface
    fun showModal(jsonstr: String?) {
        jsListener?.showModal(jsonstr)
    }

    @JavascriptInterface
    fun key_entry(query: String?) {
        jsListener?.key_entry(query)
    }

    @JavascriptInterface
    fun yeb_fuction_setting_orderOnline() {
        jsListener?.yeb_fuction_setting_orderOnline()
    }

    @JavascriptInterface
    fun yeb_fuction_setting_tiktokStore(query: String?) {
        jsListener?.yeb_fuction_setting_tiktokStore(query)
    }
}
