package com.talderia.simple_order.data

//编辑或新建单据结束
class EditSimpleOrderFinishEvent(var isLazy: Boolean = false)
