package com.talderia.simple_order.data

/**
 * 简易进销存  联系人  基类
 */
abstract class SimpleComeAndGoDataBean {
}
