package com.talderia.core.base

/**
 * The server's envelope around every answer: ok, status, code and message, with the payload in data.
 */
class HttpPSResponse<T> {
    var ok: Boolean? = null
    var status: String? = null
    var code: String? = null
    var message: String? = null
    var data: T? = null
}
