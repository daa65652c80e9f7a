/*
 * Base for list items: a mutable display name and selection flag.
 */
package com.talderia.simple_order.print.model

abstract class ItemModel {
    var itemName: String = ""
    var isSelected = false
}
