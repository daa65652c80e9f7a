package com.talderia.core

/** A page that keeps unsaved input when the app is about to be left. */
interface CatchDataSaveListener {
    fun onCatchDataSave()
}
