/*
 * Defines distinct integer codes for order-entry events, such as focus changes on code, price,
 * number and unit fields, back-fill of goods data, price refresh, below-cost hints and spec
 * search.
 */
package com.talderia.simple_order.order

class OrderConst {
}

const val ORDER_CODE_CHANGE = 1

//单价焦点开启
const val ORDER_PRICE_FOCUS_T = 2

//单价焦点关闭
const val ORDER_PRICE_FOCUS_F = 3

//搜索源焦点关闭
const val ORDER_CODE_FOCUS_F = 4

//数量焦点开启
const val ORDER_NUM_FOCUS_T = 5

//单位焦点开启
const val ORDER_UNIT_FOCUS_T = 6

//搜索源焦点开启
const val ORDER_CODE_FOCUS_T = 7

const val BACK_FILL_COMMODITY_DATA = 8

const val BACK_FILL_COMMODITY_THEN_SHOW_CHOOSE_UNIT_POP = 9

const val ORDER_UNIT_FOCUS_F = 10

const val ORDER_PRICE_REFRESH = 11

const val ORDER_BELOW_COST_HINT_CHANGE = 12

//规格搜索
const val ORDER_SPEC_SEARCH = 13
