/*
 * Carries whether a delayed refresh should be full, true by default.
 */
package com.talderia.core.data

class DelayRefreshEvent(var isFull:Boolean = true) {
    companion object {
        const val TYPE_ORDER = 1
        const val TYPE_DISTRIBUTION = 2
    }
}
