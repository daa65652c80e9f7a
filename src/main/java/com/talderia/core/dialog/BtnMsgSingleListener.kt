package com.talderia.core.dialog

/**
 * PSMsgDialog's single-button callback (btn_single).
 */
fun interface BtnMsgSingleListener {
    fun onBtnOkClick()
}
