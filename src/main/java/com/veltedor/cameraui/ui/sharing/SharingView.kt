/*
 * Declares the commands a sharing presenter sends to its screen, each with a Moxy state strategy.
 * Unmarked commands use the class default: a view that attaches later gets only their latest call
 * replayed. One-execution commands are delivered once and then dropped.
 */
package com.veltedor.cameraui.ui.sharing

import android.os.Bundle

import com.veltedor.cameraui.core.OutputFile

import moxy.MvpView
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy
import moxy.viewstate.strategy.StateStrategyType

@StateStrategyType(value = AddToEndSingleStrategy::class)
interface SharingView: MvpView {
    @StateStrategyType(value = OneExecutionStateStrategy::class)
    fun shareFileAndFinish(outputFile: OutputFile)

    @StateStrategyType(value = OneExecutionStateStrategy::class)
    fun logEvent(event: String, args: Bundle? = null)

    /**
     * Uses the class default strategy, so a recreated view is told to finish again.
     */
    fun finish()

    @StateStrategyType(value = OneExecutionStateStrategy::class)
    fun init()

    @StateStrategyType(value = OneExecutionStateStrategy::class)
    fun openFile(outputFile: OutputFile)

    fun toButtonsState()
}
