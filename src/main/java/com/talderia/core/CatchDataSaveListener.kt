package com.talderia.core

/** A page that keeps its unsaved entry when the host asks it to. */
interface CatchDataSaveListener {
    fun onCatchDataSave()
}
