package com.talderia.simple_order.print.model

/**
 * One long-image style choice of a bill type (1 thermal receipt, 2 cloud box).
 */
data class LongImagePreviewStyleDataModel(val type: Int) : ItemModel()
