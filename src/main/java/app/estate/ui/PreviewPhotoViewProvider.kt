package app.estate.ui

import ui.PhotoPagerAdapter
import uk.co.senab.photoview.PhotoView

/**
 * Supplies the PhotoView of the image pager adapter.
 */
internal class PreviewPhotoViewProvider(private val pagerAdapter: PhotoPagerAdapter) :
    () -> PhotoView?
{
    /**
     * Reads the adapter's photo view on every call; null when it has none.
     */
    override fun invoke(): PhotoView? = pagerAdapter.getPhotoView()
}
