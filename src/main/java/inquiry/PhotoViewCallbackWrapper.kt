/*
 * Function object that forwards each call to the wrapped callback and returns its photo view,
 * which may be null.
 */
package inquiry

import uk.co.senab.photoview.PhotoView

internal class PhotoViewCallbackWrapper(private val callback: () -> PhotoView?) : () -> PhotoView? {

    override fun invoke(): PhotoView? {
        return callback()
    }
}
