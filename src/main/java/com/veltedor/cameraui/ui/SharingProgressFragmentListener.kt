/*
 * Receives share and open button presses forwarded by SharingProgressFragment.
 */
package com.veltedor.cameraui.ui

interface SharingProgressFragmentListener {
    fun shareButtonPressed()
    fun openButtonPressed()
}
