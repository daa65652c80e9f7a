/*
 * Fragments extending this handle print success and failure through two callbacks.
 */
package com.talderia.core.base

abstract class BasePrintFragment : BaseUMengFragment() {
    /**
     * 打印成功
     */
    abstract fun printSuccessListener()
    /**
     * 打印失败
     */
    abstract fun printErrorListener()


}
