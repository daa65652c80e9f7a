/*
 * Binds one centered text row for a generic list adapter and picks the shown text by the item's
 * runtime type. Each supported type maps to one of its name-like fields, and a plain String is
 * shown as it is.
 */
package com.talderia.core.dialog

import android.text.TextUtils
import android.view.Gravity
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.core.R
import com.talderia.core.data.CustBean
import com.talderia.core.data.CustomTypeBean
import com.talderia.core.data.ExpressDataItem
import com.talderia.core.data.PrintTypeData
import com.talderia.core.data.PrintTypeDatas
import com.talderia.core.data.SimpleData
import com.talderia.core.data.StorehouseBean

/**
 * The adapter starts with null data, so rows appear only after data is set.
 */
class SimpleListAdapter<T>(layoutResId: Int) : BaseQuickAdapter<T, BaseViewHolder>(layoutResId,null){

    override fun convert(helper: BaseViewHolder, item: T) {

        val llRoot = helper.getView<TextView>(R.id.tv_item)
        if(item is CustBean){
            // An empty or null phone shows the name alone. Otherwise the row joins the two with a
            // dash, for example "Lee-123".
            if(TextUtils.isEmpty(item.phone)){
                llRoot.text = item.name
            }else{
                llRoot.text = item.name+"-"+item.phone
            }
        }
        else if (item is ExpressDataItem){
            llRoot.text = item.shipperCompany
        }
        else if (item is PrintTypeData){
            llRoot.text = item.name
        }
        else if (item is PrintTypeDatas){
            llRoot.text = item.name
        }
        else if( item is String){
            llRoot.text = item
        }
        else if( item is CustomTypeBean){
            llRoot.text = item.name
        }
        else if( item is StorehouseBean){
            llRoot.text = item.storageName
        }
        else if( item is SimpleData){
            // An item of none of these types leaves the row's text unchanged.
            llRoot.text = item.name
        }

        // Gravity is set for every item, whatever its type.
        llRoot.gravity = Gravity.CENTER


    }
}
