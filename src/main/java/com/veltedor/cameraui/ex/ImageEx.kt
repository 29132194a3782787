/*
 * Gives a picked image's uri when Compatibility.hasQ() holds, otherwise a file Uri from its path.
 */
package com.veltedor.cameraui.ex

import android.net.Uri

import com.esafirm.imagepicker.model.Image
import com.veltedor.cameraui.core.Compatibility

import java.io.File

fun Image.toUri(): Uri = if (Compatibility.hasQ()) uri else Uri.fromFile(File(path))
