package com.talderia.core

/** The code a WeChat sign-in hands back, posted to the login page. */
class WXAuthEvent(val code: String?)
