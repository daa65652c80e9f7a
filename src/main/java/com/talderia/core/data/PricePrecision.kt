/*
 * Pairs a java.math RoundingMode with a decimal scale; neither may be null.
 */
package com.talderia.core.data

import java.math.RoundingMode

data class PricePrecision(
    var round: RoundingMode,
    var scale:Int
)
