/*
 * Lists the calls the presenter makes on the camera screen. By default each call's latest instance
 * is kept and replayed to views that attach later.
 */
package com.veltedor.cameraui.ui.camera

import com.veltedor.cameraui.core.OutputFile
import moxy.MvpView
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.StateStrategyType

@StateStrategyType(value = AddToEndSingleStrategy::class)
interface CameraView : MvpView {
    fun init()
    fun resume()

    fun showProgressBar(show: Boolean)
    /**
     * Share and open are delivered once and then dropped, so a reattached view does not repeat
     * them.
     */
    @StateStrategyType(value = OneExecutionStateStrategy::class)
    fun shareFile(outputFile: OutputFile, result: Boolean)
    @StateStrategyType(value = OneExecutionStateStrategy::class)
    fun openFile(outputFile: OutputFile)

    fun toButtonsState()
}
