/*
 * Holds a single nullable integer display setting, defaulting to 0.
 */
package com.talderia.simple_order.systemparams

class CombineContentDisplayBean(
    var combineContentDisplay: Int? = 0
)
