/*
 * Sorts print content items into four groups by matching each item's name against four fixed label
 * lists, then flattens them into one list for a multi-type adapter, with a PrintTitleData header
 * before each non-empty group. Items keep their input order within a group, and groups always
 * appear in the same fixed order.
 */
package com.talderia.simple_order.print

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.talderia.core.data.PrintContentData
import com.talderia.core.data.PrintTitleData

class DealPrintGroupContentWrappingDataUtils {
    val goodsInfoList= arrayListOf< String>("货号","颜色","颜色/尺码/数量",
        "尺码","数量","合计","商品换行","发货统计","尺码头分组")
    val clientInfoList= arrayListOf< String>("客户手机号","客户备注","客户地址")
    val orderInfoArray= arrayListOf< String>("订单备注","备注放大",
        "配货员/时间","开单员/时间","发货单号","销售单号")


    val otherInfoList= arrayListOf< String>("店铺地址","发货单二维码",
       "小白开单技术支持")



    fun dealData(listData: ArrayList<PrintContentData>?):ArrayList<MultiItemEntity>{
        val list=ArrayList<MultiItemEntity>()
        val firstList=ArrayList<PrintContentData>()
        val secondList=ArrayList<PrintContentData>()
        val thirdList=ArrayList<PrintContentData>()
        val fourList=ArrayList<PrintContentData>()
        // Each item goes to the first list that contains its name, because each ?: moves on only
        // when find returns null; a null listData gives an empty result.
        listData?.forEach { data ->

            goodsInfoList.find {s-> s==data.name }?.let {
                             // ArrayList.add returns true, so the let yields a non-null value and
                             // a matched item never falls through to a later branch.
                             firstList.add(data)
            }?:clientInfoList.find {s-> s==data.name }?.let {
                             secondList.add(data)
            }?:orderInfoArray.find {s-> s==data.name }?.let {
                             thirdList.add(data)
            }?:otherInfoList.find {s-> s==data.name  }?.let {
                             fourList.add(data)
            }?: fourList.add(data)


        }

      // Groups with no items get no header; for example, input holding only client fields produces
      // one title row followed by those items.
      if (firstList.isNotEmpty()){
          list.add(PrintTitleData("商品信息"))
          list.addAll(firstList)
      }
        if (secondList.isNotEmpty()){
            list.add(PrintTitleData("客户信息"))
            list.addAll(secondList)
        }
        if (thirdList.isNotEmpty()){
            list.add(PrintTitleData("订单信息"))
            list.addAll(thirdList)
        }
        if (fourList.isNotEmpty()){
            list.add(PrintTitleData("其他信息"))
            list.addAll(fourList)
        }
        return list
    }
}
