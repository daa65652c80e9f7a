package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * @description: 绑定图片模板
 */
@Parcelize
class PrintPicTemplateLinkVO(

        var billType: Int? = null,// 单据类型
        var id: String? = null,//        模板ID
        var picTemplateName: String? = null,//         模板名称
        var type:String?= null,


) : Parcelable
