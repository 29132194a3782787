/*
 * Stands between the presenter and its SharingView screens, recording each call as a command so
 * Moxy can replay it to views that attach later. Each method first builds a command holding its
 * arguments. It then lets the queue apply that command's strategy in beforeApply and returns early
 * if no view is attached. Otherwise it calls every attached view directly, then lets afterApply
 * remove the commands the strategy does not keep.
 */
package com.veltedor.cameraui.ui.sharing

import android.os.Bundle

import com.veltedor.cameraui.core.OutputFile

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

open class `SharingView$$State` : MvpViewState<SharingView>(), SharingView {
    /**
     * Under add-to-end-single, a new toButtonsState call replaces any queued one, so at most one
     * is ever replayed.
     */
    inner class ToButtonsStateCommand : ViewCommand<SharingView>("toButtonsState", AddToEndSingleStrategy::class.java) {
        override fun apply(view: SharingView) { view.toButtonsState() }
    }

    override fun toButtonsState() {
        val command = ToButtonsStateCommand()
        viewCommands.beforeApply(command)
        // Returning here leaves the command queued by beforeApply and skips afterApply, so a view
        // that attaches later still receives it.
        if (hasNotView()) return
        for (view in views) { view.toButtonsState() }
        // For one-execution commands this removes the command now that the views have run it, so
        // it is not replayed again.
        viewCommands.afterApply(command)
    }

    /**
     * Keeps the file so the command can be applied later to a view that was not attached at call
     * time.
     */
    inner class OpenFileCommand(val outputFile: OutputFile) : ViewCommand<SharingView>("openFile", OneExecutionStateStrategy::class.java) {
        override fun apply(view: SharingView) { view.openFile(outputFile) }
    }

    override fun openFile(outputFile: OutputFile) {
        val command = OpenFileCommand(outputFile)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) { view.openFile(outputFile) }
        viewCommands.afterApply(command)
    }

    inner class InitCommand : ViewCommand<SharingView>("init", OneExecutionStateStrategy::class.java) {
        override fun apply(view: SharingView) { view.init() }
    }

    override fun init() {
        val command = InitCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) { view.init() }
        viewCommands.afterApply(command)
    }

    /**
     * Holds the event name and optional Bundle until the command is applied.
     */
    inner class LogEventCommand(
        val event: String,
        val args: Bundle?
    ) : ViewCommand<SharingView>("logEvent", OneExecutionStateStrategy::class.java) {
        override fun apply(view: SharingView) { view.logEvent(event, args) }
    }

    override fun logEvent(event: String, args: Bundle?) {
        val command = LogEventCommand(event, args)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) { view.logEvent(event, args) }
        viewCommands.afterApply(command)
    }

    inner class ShareFileAndFinishCommand(
        val outputFile: OutputFile
    ) : ViewCommand<SharingView>("shareFileAndFinish", OneExecutionStateStrategy::class.java) {
        override fun apply(view: SharingView) { view.shareFileAndFinish(outputFile) }
    }

    /**
     * Runs once; if no view is attached, it waits in the queue for the next view to attach.
     */
    override fun shareFileAndFinish(outputFile: OutputFile) {
        val command = ShareFileAndFinishCommand(outputFile)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) { view.shareFileAndFinish(outputFile) }
        viewCommands.afterApply(command)
    }

    /**
     * Matches the interface's class-level default; unlike the one-execution commands it stays
     * queued after delivery.
     */
    inner class FinishCommand : ViewCommand<SharingView>("finish", AddToEndSingleStrategy::class.java) {
        override fun apply(view: SharingView) { view.finish() }
    }

    override fun finish() {
        val command = FinishCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) { view.finish() }
        viewCommands.afterApply(command)
    }
}
