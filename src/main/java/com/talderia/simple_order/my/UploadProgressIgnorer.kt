/*
 * A single shared callback for uploads whose progress needs no handling.
 */
package com.talderia.simple_order.my

/** 上传进度回调，不做处理。 */
object UploadProgressIgnorer : Function1<Int, Unit> {
    override fun invoke(progress: Int) {}
}
