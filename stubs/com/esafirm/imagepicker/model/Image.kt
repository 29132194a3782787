// Stand-in for the esafirm image picker (not served): a picked image.
package com.esafirm.imagepicker.model

import android.net.Uri

class Image(val uri: Uri, val path: String)
