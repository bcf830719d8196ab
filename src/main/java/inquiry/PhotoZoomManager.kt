/*
 * Single shared holder that links one zoom control to the index of the photo shown. attachControl
 * stores the control, sets the current index and hands the control a wrapped PhotoView supplier.
 * Zoom reports then pass through zoomIfCurrent, which filters by index, to applyZoom, which
 * updates the control's buttons.
 */
package inquiry

import app.util2.EstateMapper
import app.util2.SearchViewHelper
import jp.co.weltalin.android.realestate.views.logic.PhotoZoomControl
import uk.co.senab.photoview.PhotoView

class PhotoZoomManager private constructor() {

    companion object {
        private val instance = PhotoZoomManager()

        fun getInstance(): PhotoZoomManager {
            return instance
        }
    }

    private var zoomControl: PhotoZoomControl? = null
    /**
     * Starts at -1 and is set by attachControl or applyZoom.
     */
    private var currentIndex = -1

    fun applyZoom(zoom: Float, minZoom: Float, maxZoom: Float, index: Int) {
        // applyZoom records the index even when no control is attached.
        currentIndex = index
        val control = zoomControl
        if (control != null) {
            control.updateZoomButtonStates(zoom, minZoom, maxZoom)
        }
    }

    fun attachControl(
        control: PhotoZoomControl?,
        controlType: Int,
        imageCount: Int,
        callback: () -> PhotoView?
    ) {
        zoomControl = control
        val startIndex = EstateMapper.nextPageIndex(controlType, imageCount)
        currentIndex = startIndex
        if (zoomControl != null) {
            // The control is shown or hidden according to whether imageCount is above zero.
            zoomControl?.visibility = SearchViewHelper.visibilityFor(imageCount > 0)
            val wrapper = PhotoViewCallbackWrapper(callback)
            zoomControl?.setPhotoViewCallback(wrapper)
        }
    }

    // Applies the zoom only when it belongs to the photo currently shown.
    fun zoomIfCurrent(zoom: Float, minZoom: Float, maxZoom: Float, index: Int) {
        // With currentIndex 2, a report for index 3 returns here and only index 2 reaches the
        // control.
        if (index != currentIndex) {
            return
        }
        applyZoom(zoom, minZoom, maxZoom, index)
    }
}
