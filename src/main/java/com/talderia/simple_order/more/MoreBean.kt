/*
 * Declares an empty class with no properties and no behaviour.
 */
package com.talderia.simple_order.more

class MoreBean (
) {
}
