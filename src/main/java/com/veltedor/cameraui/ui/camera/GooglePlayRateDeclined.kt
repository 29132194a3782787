/*
 * Also suppresses the notification, but records Google Play as not visited, unlike the accepted
 * case.
 */
package com.veltedor.cameraui.ui.camera

import com.veltedor.cameraui.core.SettingsController

internal object GooglePlayRateDeclined : Function1<SettingsController, Unit> {
    override fun invoke(settings: SettingsController) {
        settings.writeDontShowNotification()
        settings.writeGooglePlayVisited(false)
    }
}
