/*
 * Looks up the icon, app name, install button and title views of one banner view once, at
 * construction.
 */
package com.veltedor.cameraui.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.veltedor.cameraui.R

class AppBannerViewHolder(val view: View) {
    /**
     * Each lookup uses !!, so a missing id throws.
     */
    val icon = view.findViewById<ImageView>(R.id.ivIcon)!!
    val appName = view.findViewById<TextView>(R.id.tvAppName)!!
    val install = view.findViewById<View>(R.id.btInstall)!!
    val title = view.findViewById<TextView>(R.id.tvTitle)!!
}
