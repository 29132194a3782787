/*
 * Requests runtime permissions through Dexter, asking only when some mandatory permission is not
 * yet granted. The public request takes one permission and reports the outcome as a Boolean,
 * passing an empty optional list down to the two-list helpers.
 */
package com.veltedor.cameraui.core

import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.PermissionChecker
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

class PermissionHolder(val activity: AppCompatActivity) {

    /**
     * True only when every listed permission is granted; an empty list gives true.
     */
    private fun check(permissions: List<String>) : Boolean =
            permissions.map { PermissionChecker.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }
                    .all { it }

    private fun request(mandatory: List<String>, optional: List<String>,
                        granted: () -> Unit, declined: () -> Unit) =
            Dexter.withActivity(activity).withPermissions(mandatory + optional).withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                    // Success means the granted responses include every mandatory name. Optional
                    // denials are ignored, and a null report counts as declined.
                    val result = report?.grantedPermissionResponses?.map { it.permissionName }?.containsAll(mandatory) ?: false
                    if (result) {
                        granted()
                    } else {
                        declined()
                    }
                }

                // Continues the request straight away instead of showing a rationale; with a null
                // token nothing happens.
                override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?,
                                                                token: PermissionToken?) = token?.continuePermissionRequest() ?: Unit
            }).check()

    private fun requestChecked(mandatory: List<String>, optional: List<String>,
                               granted: () -> Unit, declined: () -> Unit) =
            when {
                // When all mandatory permissions are already held, granted runs at once and no
                // dialog is shown, even for optional ones.
                check(mandatory) -> granted()
                else -> request(mandatory, optional, granted, declined)
            }

    private fun requestChecked(permission: String, granted: () -> Unit, declined: () -> Unit) =
            requestChecked(listOf(permission), emptyList(), granted, declined)

    fun request(permission: String, callback: (Boolean) -> Unit) =
            requestChecked(permission, { callback(true) }, { callback(false) })
}
