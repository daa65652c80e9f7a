package com.talderia.core.constants

// 未知
const val PERSON_TYPE_UNKNOWN = 0

// 客户
const val PERSON_TYPE_CUSTOMER = 1

// 供应商
const val PERSON_TYPE_SUPPLIER = 2
