// Stand-in for Fotoapparat's views (not served): the preview shows the camera's picture,
// and the focus view reports each tap as a focal point.
package io.fotoapparat.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import io.fotoapparat.parameter.ScaleType as PreviewScaleType

interface CameraRenderer {
    fun setPreview(bitmap: Bitmap?, scaleType: PreviewScaleType)

    // runs the action once the preview has its surface, that is, once it is laid out
    fun whenReady(action: () -> Unit)
}

interface FocalPointSelector {
    fun setFocalPointListener(listener: (PointF) -> Unit)
}

class CameraView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs), CameraRenderer {
    override fun setPreview(bitmap: Bitmap?, scaleType: PreviewScaleType) {
        this.scaleType = if (scaleType == PreviewScaleType.CenterCrop) ScaleType.CENTER_CROP else ScaleType.FIT_CENTER
        setImageBitmap(bitmap)
    }

    override fun whenReady(action: () -> Unit) {
        if (isLaidOut && width > 0) {
            post(action)
            return
        }
        addOnLayoutChangeListener(object : OnLayoutChangeListener {
            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                removeOnLayoutChangeListener(this)
                post(action)
            }
        })
    }
}

class FocusView(context: Context, attrs: AttributeSet?) : View(context, attrs), FocalPointSelector {
    private var listener: ((PointF) -> Unit)? = null

    override fun setFocalPointListener(listener: (PointF) -> Unit) {
        this.listener = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) listener?.invoke(PointF(event.x, event.y))
        return true
    }
}
