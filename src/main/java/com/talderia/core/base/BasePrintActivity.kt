/*
 * Subclasses receive print progress through three callbacks: success with an optional id, failure,
 * and in progress.
 */
package com.talderia.core.base

import com.peltafen.common.base.BaseActivity

abstract class BasePrintActivity : BaseActivity() {
    /**
     * 打印成功
     */
    abstract fun printCount(id: String? = null)

    /**
     * 打印失败
     */
    abstract fun printErrorListener()

    /**
     * 打印中
     */
    abstract fun onPrintWorking()
}
