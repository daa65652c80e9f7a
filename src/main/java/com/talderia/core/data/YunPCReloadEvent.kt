/*
 * Declares a class with no properties, constructor arguments or methods of its own.
 */
package com.talderia.core.data

class YunPCReloadEvent
