/*
 * Moves the EditText cursor to the end of its current text.
 */
package com.veltedor.cameraui.ex

import android.widget.EditText

fun EditText.cursorToEnd() {
    setSelection(text.length)
}
