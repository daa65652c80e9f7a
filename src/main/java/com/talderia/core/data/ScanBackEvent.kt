/*
 * Event object that carries one string, which may be null.
 */
package com.talderia.core.data

class ScanBackEvent(var str: String?)
