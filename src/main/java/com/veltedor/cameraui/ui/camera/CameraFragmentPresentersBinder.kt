/*
 * Supplies Moxy with one presenter field for CameraFragment, named presenter, whose factory builds
 * a new CameraPresenter and whose bind step stores that presenter in the fragment.
 */
package com.veltedor.cameraui.ui.camera

import moxy.MvpPresenter
import moxy.presenter.PresenterField

// Moxy binder that injects the presenter of CameraFragment
class `CameraFragment$$PresentersBinder` : moxy.PresenterBinder<CameraFragment>() {

    override fun getPresenterFields(): List<PresenterField<in CameraFragment>> {
        val list = ArrayList<PresenterField<in CameraFragment>>(1)
        list.add(PresenterBinder())
        return list
    }

    inner class PresenterBinder : PresenterField<CameraFragment>("presenter", null, CameraPresenter::class.java) {
        override fun bind(target: CameraFragment, presenter: MvpPresenter<*>) {
            // The cast throws if a different presenter type arrives.
            target.presenter = presenter as CameraPresenter
        }

        override fun providePresenter(delegated: CameraFragment): MvpPresenter<*> = CameraPresenter()
    }
}
