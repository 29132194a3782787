/*
 * View helpers for visibility (gone or invisible when hidden), click-driven selected toggling,
 * nested scrolling and transition names; visibility and nested-scroll setters only write on
 * change.
 */
package com.veltedor.cameraui.ex

import android.view.View

import androidx.core.view.ViewCompat

fun View.show(show: Boolean) {
    if (show) visible() else gone()
}

fun View.showOrInvisible(show: Boolean) {
    if (show) visible() else invisible()
}

fun View.visible() {
    visibility(View.VISIBLE)
}

fun View.invisible() {
    visibility(View.INVISIBLE)
}

fun View.gone() {
    visibility(View.GONE)
}

fun View.setOnCheckedChangeListener(l: (View, Boolean) -> Unit) {
    // Each click flips isSelected, and the listener receives the new state.
    setOnClickListener { view ->
        view.isSelected = !view.isSelected
        l(view, view.isSelected)
    }
}

fun View.enableNestedScroll(enable: Boolean) {
    if (ViewCompat.isNestedScrollingEnabled(this) != enable)
        ViewCompat.setNestedScrollingEnabled(this, enable)
}

var View.transitionNameCompat: String
    get() = ViewCompat.getTransitionName(this)!!
    set(value) {
        ViewCompat.setTransitionName(this, value)
    }

private fun View.visibility(visibility: Int) {
    if (this.visibility != visibility)
        this.visibility = visibility
}
