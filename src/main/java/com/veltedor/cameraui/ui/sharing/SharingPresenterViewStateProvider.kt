/*
 * Supplies a new SharingView$$State as the view state for SharingPresenter.
 */
package com.veltedor.cameraui.ui.sharing

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `SharingPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `SharingView$$State`()
    }
}
