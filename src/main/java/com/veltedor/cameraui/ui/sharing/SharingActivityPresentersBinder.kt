/*
 * Tells Moxy about SharingActivity's one presenter field. On request it builds a new
 * SharingPresenter and stores it in the activity's lateinit field.
 */
package com.veltedor.cameraui.ui.sharing

import moxy.MvpPresenter
import moxy.presenter.PresenterField

class `SharingActivity$$PresentersBinder` : moxy.PresenterBinder<SharingActivity>() {
    override fun getPresenterFields(): List<PresenterField<in SharingActivity>> = buildList(capacity = 1) {
        add(PresenterBinder())
    }

    inner class PresenterBinder : PresenterField<SharingActivity>(
            "presenter",
            null,
            SharingPresenter::class.java
            ) {
        override fun bind(delegated: SharingActivity, presenter: MvpPresenter<*>) {
            // The cast fails if Moxy supplies another presenter type.
            delegated.presenter = presenter as SharingPresenter
        }

        override fun providePresenter(delegated: SharingActivity): MvpPresenter<*> = SharingPresenter()
    }
}
