// Stand-ins for the video-player SDK's views (absent from the tree): the frame that sizes the video
// to its aspect ratio, the texture view that keeps its texture across detach, and the ad overlay.
package player

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.AdOverlayInfo
import androidx.media3.common.AdViewProvider
import jp.co.weltalin.android.yvp.player.YvpPlayer

/**
 * Lays its children out at aspectRatio (width / height): FIT_CENTER fits the video inside the
 * frame, CENTER_CROP fills the frame and lets the video overflow it.
 */
abstract class BaseVideoView(context: Context) : FrameLayout(context) {
    var scaleType: YvpPlayer.ScaleType = YvpPlayer.ScaleType.FIT_CENTER
        set(value) {
            field = value
            requestLayout()
        }

    var aspectRatio: Float = 16f / 9f
        set(value) {
            field = value
            requestLayout()
        }

    /** 16:9 gives 1.78; a zero height falls back to 16:9. */
    fun calculateAspectRatio(width: Int, height: Int): Float =
        if (height > 0) width.toFloat() / height else 16f / 9f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        if (width == 0 || height == 0 || aspectRatio <= 0f) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        val frameRatio = width.toFloat() / height
        val fitWidth = (scaleType == YvpPlayer.ScaleType.FIT_CENTER) == (aspectRatio > frameRatio)
        val childWidth = if (fitWidth) width else (height * aspectRatio).toInt()
        val childHeight = if (fitWidth) (width / aspectRatio).toInt() else height
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY)
        )
        setMeasuredDimension(width, height)
    }
}

/** Gives the held texture back to the view whenever it is attached again. */
class VideoTextureView(context: Context) : TextureView(context) {
    private var holdingSurfaceTexture: SurfaceTexture? = null

    fun setHoldingSurfaceTexture(surfaceTexture: SurfaceTexture?) {
        holdingSurfaceTexture = surfaceTexture
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val held = holdingSurfaceTexture
        if (held != null && surfaceTexture !== held) {
            setSurfaceTexture(held)
        }
    }
}

/** The view group ads are drawn in; it declares no overlays. */
class AdContainerView(context: Context) : FrameLayout(context), AdViewProvider {
    override fun getAdViewGroup(): ViewGroup = this

    override fun getAdOverlayInfos(): List<AdOverlayInfo> = emptyList()
}
