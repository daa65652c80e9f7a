/*
 * Watches a set of inputs and, after each edit to any of them, checks whether every one has text,
 * then enables or disables the button and passes the result to the listener. Inputs are registered
 * through addAllEditText, which also runs the check at once so the button starts in the right
 * state.
 */
package com.peltafen.login.util

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

/** Enables [button] only while every added input has text, and tells [listener] each time that changes. */
class EditTextCheckUtil(private val button: View, private val listener: EditTextChangeListener) : TextWatcher {
    private val editTexts = ArrayList<EditText>()

    /**
     * Lets a Kotlin lambda stand in for the listener interface.
     */
    constructor(button: View, onChange: (Boolean) -> Unit) : this(button, object : EditTextChangeListener {
        override fun textChange(isHasContent: Boolean) = onChange(isHasContent)
    })

    fun addAllEditText(vararg editTexts: EditText) {
        this.editTexts.addAll(editTexts)
        editTexts.forEach { it.addTextChangedListener(this) }
        check()
    }

    private fun check() {
        // all() over an empty list is true, so calling addAllEditText with no inputs enables the
        // button.
        val hasContent = editTexts.all { it.text.isNotEmpty() }
        button.isEnabled = hasContent
        // The listener is called after every edit, even when the result has not changed.
        listener.textChange(hasContent)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) = check()
}
