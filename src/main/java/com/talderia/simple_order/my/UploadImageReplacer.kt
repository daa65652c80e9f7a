/*
 * Swaps the first picture whose picUrl equals the uploaded file path for the returned URL;
 * unmatched paths change nothing.
 */
package com.talderia.simple_order.my

import com.talderia.core.data.ProductPicBean

class UploadImageReplacer(private val productVos: ArrayList<ProductPicBean>) : Function2<String, String, Unit> {
    override fun invoke(filePath: String, imgUrl: String) {
        productVos.find { it.picUrl == filePath }?.picUrl = imgUrl
    }
}
