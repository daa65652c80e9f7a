package com.peltafen.login.util

/** Told whether every watched input has text. */
interface EditTextChangeListener {
    fun textChange(isHasContent: Boolean)
}
