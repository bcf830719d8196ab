/*
 * Shows property images two per page in a ViewPager, filling each page's left and right slots from
 * the images at twice the page number and the one after it. When there is more than one page, the
 * positions repeat the same pages many times so the pager can be swiped in a loop. toPageIndex
 * folds any position back to a page within one round. Tapping an image opens a PreviewController
 * and keeps FragmentNavigator locked until the preview reports a page. That preview page is then
 * mapped back to a pager position in the current round and passed to the listener.
 */
package app.estate.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import app.listing2.ProfileDetails
import app.listing2.PropertyListing
import app.util2.FragmentNavigator
import com.facebook.drawee.view.SimpleDraweeView
import inquiry.PreviewController
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity

class ImagePagerAdapter4(
    private val activity: TopActivity,
    private val detailValue: PropertyListing,
    private val images: List<ProfileDetails>,
    private val listener: PageChangeListener?
) : PagerAdapter() {

    /**
     * Receives an absolute pager position after the preview changes image; this adapter only ever
     * passes a non-null value.
     */
    interface PageChangeListener {
        fun onPageSelected(pageIndex: Int?)
    }

    /**
     * Rounds up, so 5 images give 3 pages and 4 images give 2.
     */
    val pairCount: Int get() = (images.size / 2).let { if (images.size % 2 != 0) it + 1 else it }

    /**
     * With 3 pages, position 10 folds to page 1.
     */
    fun toPageIndex(index: Int): Int = index % pairCount

    /**
     * Position 10 with 3 pages gives page 1, whose left slot shows image 2.
     */
    private fun getPageStartIndex(index: Int): Int = toPageIndex(index) * 2

    // Pages are repeated so the pager can be swiped in a loop.
    override fun getCount(): Int {
        val pairCount = pairCount
        // Three pages give 300 positions; a single page is not repeated.
        return if (pairCount > 1) pairCount * 50 * 2 else pairCount
    }

    /**
     * Identity comparison works because instantiateItem returns the inflated view itself as the
     * key object.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        (obj as? View)?.let { container.removeView(it) }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(activity).inflate(
            R.layout.estate_details_other_info_image_view_pager,
            container,
            false
        )

        // With no images, the inflated view is returned without being added to the container or
        // filled.
        if (images.isEmpty()) {
            return view
        }

        container.addView(view)

        val start = getPageStartIndex(position)
        val items = listOf<LayoutItem>(
            LayoutItem(
                view.findViewById(R.id.estate_details_other_info_left),
                view.findViewById(R.id.estate_details_other_info_left_image),
                view.findViewById(R.id.estate_details_other_info_left_title)
            ),
            LayoutItem(
                view.findViewById(R.id.estate_details_other_info_right),
                view.findViewById(R.id.estate_details_other_info_right_image),
                view.findViewById(R.id.estate_details_other_info_right_title)
            )
        )

        // Slot 0 takes image start and slot 1 takes start + 1. With 5 images, page 2 asks for
        // images 4 and 5, and 5 is missing.
        items.forEachIndexed { index, item ->
            val info = images.getOrNull(index + start)
            if (info == null) {
                // INVISIBLE keeps the slot's layout space, and the no-op listener still makes the
                // empty slot clickable.
                item.itemRoot.visibility = View.INVISIBLE
                item.itemRoot.setOnClickListener { this.onEmptyItemClick(it) }
                return@forEachIndexed
            }
            item.itemRoot.visibility = View.VISIBLE
            // An empty URL falls back to the bundled placeholder drawable.
            if (info.thirdValue.isNotEmpty()) {
                item.imageView.setImageURI(info.thirdValue)
            } else {
                item.imageView.setActualImageResource(R.drawable.no_image)
            }
            item.titleView.text = info.fifthValue

            // Passes both the image index and the pager position so the preview callback can
            // return to the same round.
            item.itemRoot.setOnClickListener { this.onImageClick(index + start, position, it) }
        }
        return view
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onEmptyItemClick(view: View) {}

    private fun onImageClick(index: Int, pagePosition: Int, view: View) {
        if (FragmentNavigator.tryLock()) {
            return
        }
        // Starting the preview images.size * 50 positions in keeps position % images.size equal to
        // the tapped image.
        val selection = index + images.size * 50
        val controller = PreviewController(images, selection, detailValue, activity, null)
        controller.show()
        controller.setPageSelectedListener(object : PreviewController.PageSelectedListener {
            override fun onPageSelected(position: Int) {
                FragmentNavigator.releaseLock()
                // Maps the preview position to a page within the current round of this pager. With
                // 3 pages, pagePosition 10 has round start 9; preview position 254 with 5 images is
                // image 4, giving page 2, reported as 11.
                val baseIndex = (position % images.size) / 2
                // baseIndex is already below pairCount, so this fold leaves it unchanged.
                val relativeIndex = toPageIndex(baseIndex)
                val offset = pagePosition % pairCount
                val newBase = pagePosition - offset
                val absoluteIndex = relativeIndex + newBase
                listener?.onPageSelected(absoluteIndex)
            }
        })
    }

    override fun finishUpdate(container: ViewGroup) {
        super.finishUpdate(container)
    }

    /**
     * Holds the root, image and title views of one slot, looked up by id.
     */
    private data class LayoutItem(
        val itemRoot: ViewGroup,
        val imageView: SimpleDraweeView,
        val titleView: TextView
    )
}
