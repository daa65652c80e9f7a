package com.talderia.core

/** The code WeChat sign-in returned. */
data class WXAuthEvent(val code: String?)
