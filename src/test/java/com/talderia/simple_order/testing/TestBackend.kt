package com.talderia.simple_order.testing

import com.peltafen.common.config.UrlConstants
import server.BackendServer

/** The backend stand-in for the tests: one server on a free port, with the app's base URL setting pointed at it. */
object TestBackend {
    private val server: BackendServer by lazy { BackendServer.start(0) }

    fun start(): BackendServer {
        UrlConstants.domain = server.url()
        return server
    }
}
