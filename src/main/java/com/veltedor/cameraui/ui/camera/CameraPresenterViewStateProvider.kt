/*
 * Supplies the presenter's view state, a new CameraView$$State on each call.
 */
package com.veltedor.cameraui.ui.camera

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `CameraPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `CameraView$$State`()
}
