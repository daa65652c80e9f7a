/*
 * A plain class with no fields or methods.
 */
package com.talderia.core.data

class CustomMustInput
