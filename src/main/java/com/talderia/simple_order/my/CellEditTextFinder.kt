/*
 * Gives the cell's child at an index when it is an EditText, otherwise null.
 */
package com.talderia.simple_order.my

import android.widget.EditText
import android.widget.FrameLayout

internal class CellEditTextFinder(private val cell: FrameLayout) : Function1<Int, EditText?> {
                                    override fun invoke(idx: Int): EditText? =
        cell.getChildAt(idx) as? EditText
}
