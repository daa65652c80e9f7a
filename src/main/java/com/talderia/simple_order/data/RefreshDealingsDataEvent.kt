/*
 * Declares a class with no fields, so an instance carries nothing beyond its type.
 */
package com.talderia.simple_order.data

class RefreshDealingsDataEvent
