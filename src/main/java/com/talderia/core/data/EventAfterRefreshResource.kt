/*
 * Has no fields, so an instance carries only its type.
 */
package com.talderia.core.data

class EventAfterRefreshResource
