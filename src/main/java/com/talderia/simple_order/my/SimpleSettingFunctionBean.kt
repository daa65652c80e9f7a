package com.talderia.simple_order.my

/**
 * One cell of the Me screen's function grid: its label, icon resource and SimpleSettingFunction value.
 */
class SimpleSettingFunctionBean(var name: String?, var path: Int?, var type: Int?)
