package jp.co.weltalin.android.realestate.views.logic

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import uk.co.senab.photoview.PhotoView

/**
 * Zoom-in and zoom-out buttons for the photo the preview shows now, which the callback supplies.
 * Each tap scales by ZOOM_STEP within the photo's own minimum and maximum scale; a button is
 * disabled once its limit is reached.
 */
class PhotoZoomControl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    private var photoViewCallback: (() -> PhotoView?)? = null
    private val zoomInButton = createButton("＋") { zoomBy(ZOOM_STEP) }
    private val zoomOutButton = createButton("－") { zoomBy(1f / ZOOM_STEP) }

    init {
        orientation = VERTICAL
        addView(zoomInButton)
        addView(zoomOutButton)
    }

    fun setPhotoViewCallback(callback: () -> PhotoView?) {
        photoViewCallback = callback
    }

    /** With no thumbnail strip under the photo, the control sits at its parent's bottom end. */
    fun layoutAtBottomEnd() {
        when (val params = layoutParams) {
            is RelativeLayout.LayoutParams -> {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                params.addRule(RelativeLayout.ALIGN_PARENT_END)
            }
            is FrameLayout.LayoutParams -> params.gravity = Gravity.BOTTOM or Gravity.END
            else -> return
        }
        requestLayout()
    }

    fun updateZoomButtonStates(zoom: Float, minZoom: Float, maxZoom: Float) {
        zoomInButton.isEnabled = zoom < maxZoom
        zoomOutButton.isEnabled = zoom > minZoom
    }

    private fun zoomBy(factor: Float) {
        val photoView = photoViewCallback?.invoke() ?: return
        val scale = (photoView.scale * factor).coerceIn(photoView.minimumScale, photoView.maximumScale)
        photoView.setScale(scale, true)
        updateZoomButtonStates(scale, photoView.minimumScale, photoView.maximumScale)
    }

    private fun createButton(label: String, onClick: () -> Unit): TextView =
        TextView(context).apply {
            text = label
            textSize = 24f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.argb(128, 0, 0, 0))
            setOnClickListener { onClick() }
        }

    private companion object {
        const val ZOOM_STEP = 1.5f
    }
}
