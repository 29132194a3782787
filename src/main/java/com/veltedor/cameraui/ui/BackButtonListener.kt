/*
 * Declares a single back-press callback that returns a Boolean to its caller.
 */
package com.veltedor.cameraui.ui

interface BackButtonListener {
    fun onBackPressed(): Boolean
}
