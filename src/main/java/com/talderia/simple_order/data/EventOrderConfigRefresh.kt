/*
 * Has no fields, so only its type carries any meaning.
 */
package com.talderia.simple_order.data

class EventOrderConfigRefresh
