package com.talderia.core.dialog

/**
 * PSMsgDialog's warehouse layout: btn_left prints, btn_ok and iv_close cancel.
 */
interface BtnWarehouseOkListener {
    fun onBtnCancelClick()

    fun onBtnPrintClick()
}
