/*
 * Implements CameraView by wrapping each call in a command object, recording it through its
 * strategy and then forwarding it to every attached view. With no view attached the command is
 * only recorded, and it is applied when a view attaches. Each command carries its arguments, so a
 * replayed command repeats the exact call.
 */
package com.veltedor.cameraui.ui.camera

import com.veltedor.cameraui.core.OutputFile
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `CameraView$$State` : MvpViewState<CameraView>(), CameraView {
    override fun resume() {
        val command = ResumeCommand()
        // beforeApply runs before the no-view check, so the command is recorded even when nothing
        // is attached. afterApply runs only after delivery, when a one-execution command is
        // dropped.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.resume()
        viewCommands.afterApply(command)
    }

    override fun init() {
        val command = InitCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.init()
        viewCommands.afterApply(command)
    }

    override fun showProgressBar(show: Boolean) {
        // With no view, showProgressBar(true) then showProgressBar(false) leaves only the false
        // command to replay.
        val command = ShowProgressBarCommand(show)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showProgressBar(show)
        viewCommands.afterApply(command)
    }

    override fun shareFile(outputFile: OutputFile, result: Boolean) {
        // The result flag is stored with the file, so a command delivered later passes the same
        // success value.
        val command = ShareFileCommand(outputFile, result)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.shareFile(outputFile, result)
        viewCommands.afterApply(command)
    }

    override fun openFile(outputFile: OutputFile) {
        val command = OpenFileCommand(outputFile)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.openFile(outputFile)
        viewCommands.afterApply(command)
    }

    override fun toButtonsState() {
        val command = ToButtonsStateCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.toButtonsState()
        viewCommands.afterApply(command)
    }

    /**
     * Each command class pairs a method name with a strategy, and apply re-issues that call on a
     * single view.
     */
    inner class ToButtonsStateCommand :
        ViewCommand<CameraView>("toButtonsState", AddToEndSingleStrategy::class.java) {
        override fun apply(view: CameraView) {
            view.toButtonsState()
        }
    }

    inner class OpenFileCommand(val outputFile: OutputFile) :
        ViewCommand<CameraView>("openFile", OneExecutionStateStrategy::class.java) {
        override fun apply(view: CameraView) {
            view.openFile(outputFile)
        }
    }

    inner class ShareFileCommand(val outputFile: OutputFile, val result: Boolean) :
        ViewCommand<CameraView>("shareFile", OneExecutionStateStrategy::class.java) {
        override fun apply(view: CameraView) {
            view.shareFile(outputFile, result)
        }
    }

    inner class ShowProgressBarCommand(val show: Boolean) :
        ViewCommand<CameraView>("showProgressBar", AddToEndSingleStrategy::class.java) {
        override fun apply(view: CameraView) {
            view.showProgressBar(show)
        }
    }

    inner class InitCommand : ViewCommand<CameraView>("init", AddToEndSingleStrategy::class.java) {
        override fun apply(view: CameraView) {
            view.init()
        }
    }

    inner class ResumeCommand : ViewCommand<CameraView>("resume", AddToEndSingleStrategy::class.java) {
        override fun apply(view: CameraView) {
            view.resume()
        }
    }
}
