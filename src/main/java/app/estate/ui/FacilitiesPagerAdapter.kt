/*
 * Shows property facility blocks two per page in a ViewPager, each page with a left and a right
 * cell holding an image and a name. With three or more blocks, getCount reports a long repeated
 * range (pageCount), and instantiateItem folds any position back onto the index of its left block,
 * so the same pages recur while swiping. Tapping a cell logs the tap, opens a PreviewController on
 * that block, and holds a FragmentNavigator lock until the preview reports a selected page. Each
 * position gets a freshly inflated page, which destroyItem removes again.
 */
package app.estate.ui

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import app.endpoints.PageScreen
import app.listing2.PropertyDetail
import app.util2.AnalyticsLogger
import app.util2.FragmentNavigator
import app.util2.StringUtils
import com.facebook.drawee.view.SimpleDraweeView
import inquiry.PreviewController
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.utils.UriUtils

/**
 * An adapter that shows the facilities assets(image + text)
 */
class FacilitiesPagerAdapter(
        private val activity: TopActivity,
        private val estateDetailValueObject: PropertyDetail
): PagerAdapter() {

    /**
     * Block count rounded up to even, times INFINITE_NUMBER; e.g. 5 blocks give 6 * 50 = 300
     * pages. getCount uses it only when there are at least two pages of blocks.
     */
    private val pageCount: Int = if (estateDetailValueObject.detailBlocks.size % 2 == 0) {
        estateDetailValueObject.detailBlocks.size * INFINITE_NUMBER
    } else {
        (estateDetailValueObject.detailBlocks.size + 1) * INFINITE_NUMBER
    }

    override
    fun getCount(): Int {
        // Number of two-block pages, rounded up: 5 blocks give 3, 2 blocks give 1, 1 block gives
        // 1.
        val pagerCount = if (estateDetailValueObject.detailBlocks.size % 2 == 0)
            estateDetailValueObject.detailBlocks.size / 2
        else
            (estateDetailValueObject.detailBlocks.size + 1) / 2
        // Three or more blocks use the repeated range, and one or two blocks use a single page. An
        // empty list still reports one page, which instantiateItem fills with the bare layout.
        return when {
            pagerCount >= 2 -> pageCount
            pagerCount == 0 -> 1
            else -> pagerCount
        }
    }

    override
    /**
     * instantiateItem returns the inflated page view itself as the key object, so an identity
     * check is enough.
     */
    fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override
    fun instantiateItem(container: ViewGroup, position: Int): Any {

        val pagerView = LayoutInflater.from(activity).inflate(
                R.layout.estate_details_facilities_pager, container, false)

        // With no blocks the page is added without binding, because the indexing into detailBlocks
        // below needs at least one element.
        if (estateDetailValueObject.detailBlocks.isEmpty()) {
            container.addView(pagerView)
            return pagerView
        }

        // Maps a pager position to the index of its left block, which works out to 2 * position
        // modulo the even-rounded block count. For 5 blocks (blocksSize 6), position 1 gives 3 % 6
        // = 3, minus 1 = 2; position 2 gives 4; position 3 gives 7 % 6 = 1, minus 1 = 0. The pages
        // therefore cycle through left blocks 0, 2 and 4.
        val calculatedPosition = if (estateDetailValueObject.detailBlocks.size > 2) {
            val blocksSize = if (estateDetailValueObject.detailBlocks.size % 2 == 0)
                estateDetailValueObject.detailBlocks.size
            else
                estateDetailValueObject.detailBlocks.size + 1
            val middlePosition = (position * 2 + 1) % blocksSize
            val finalPosition = if (middlePosition == 0) {
                blocksSize / 2
            } else {
                middlePosition - 1
            }
            when (position) {
                0 -> 0
                else -> finalPosition
            }
        } else {
            // With one or two blocks getCount is 1, so position is 0 and the left cell shows the
            // first block.
            position
        }

        val facilitiesImageLeft = pagerView.findViewById<View>(R.id.estate_details_facilities_image_left) as SimpleDraweeView
        val propertyDetailLeft = estateDetailValueObject.detailBlocks[calculatedPosition]

        // A zero-length image URL falls back to the bundled no_image drawable.
        if (StringUtils.lengthOf(propertyDetailLeft.thirdValue) == 0) {
            facilitiesImageLeft.setImageURI(
                    UriUtils.resourceIdToUri(R.drawable.no_image, activity), activity)
        } else {
            facilitiesImageLeft.setImageURI(Uri.parse(propertyDetailLeft.thirdValue), activity)
        }

        val facilitiesNameLeft = pagerView.findViewById<View>(R.id.estate_details_facilities_name_left) as TextView
        facilitiesNameLeft.text = propertyDetailLeft.fifthValue

        val detailsFacilitiesLeft = pagerView.findViewById<View>(R.id.estate_details_facilities_left) as LinearLayout
        detailsFacilitiesLeft.setOnClickListener { view ->
            if (FragmentNavigator.tryLock()) return@setOnClickListener
            // The logged index is 1-based, so block 0 is sent as "1".
            AnalyticsLogger.instance.sendScreenLog(activity, PageScreen.ESTATE_DETAIL, TAG_EQUIPMEN, TAB_INDEX, (calculatedPosition + 1).toString(), estateDetailValueObject.title)

            // The preview's start index is the block index shifted by size * INFINITE_NUMBER; e.g.
            // block 2 of 5 becomes 2 + 250 = 252.
            val index = calculatedPosition + estateDetailValueObject.detailBlocks.size * INFINITE_NUMBER
            val preViewController = PreviewController(estateDetailValueObject.detailBlocks, index, estateDetailValueObject, activity, null)
            preViewController.show()
            preViewController.setPageSelectedListener(object: PreviewController.PageSelectedListener {
                override fun onPageSelected(position: Int) {
                    FragmentNavigator.releaseLock()
                }
            })
        }

        // The right cell is bound only when a block follows the left one. With 5 blocks, the page
        // whose left block is 4 has no right block.
        if (calculatedPosition + 1 < estateDetailValueObject.detailBlocks.size) {
            val facilitiesImageRight = pagerView.findViewById<View>(R.id.estate_details_facilities_image_right) as SimpleDraweeView
            val propertyDetail = estateDetailValueObject.detailBlocks[calculatedPosition + 1]

            if (StringUtils.lengthOf(propertyDetail.thirdValue) == 0) {
                facilitiesImageRight.setImageURI(
                        UriUtils.resourceIdToUri(R.drawable.no_image, activity), activity)
            } else {
                facilitiesImageRight.setImageURI(Uri.parse(propertyDetail.thirdValue), activity)
            }
            val facilitiesNameRight = pagerView.findViewById<View>(R.id.estate_details_facilities_name_right) as TextView
            facilitiesNameRight.text = propertyDetail.fifthValue

            val detailsFacilitiesRight = pagerView.findViewById<View>(R.id.estate_details_facilities_right) as LinearLayout
            detailsFacilitiesRight.setOnClickListener { view ->

                if (FragmentNavigator.tryLock()) return@setOnClickListener
                // The right cell logs calculatedPosition + 2, which is its own 1-based index.
                AnalyticsLogger.instance.sendScreenLog(activity, PageScreen.ESTATE_DETAIL, TAG_EQUIPMEN, TAB_INDEX, (calculatedPosition + 2).toString(), estateDetailValueObject.title)

                val index = calculatedPosition + 1 + estateDetailValueObject.detailBlocks.size * INFINITE_NUMBER
                val previewController = PreviewController(estateDetailValueObject.detailBlocks, index, estateDetailValueObject, activity, null)
                previewController.show()
                previewController.setPageSelectedListener(object: PreviewController.PageSelectedListener {
                    override fun onPageSelected(position: Int) {
                        FragmentNavigator.releaseLock()
                    }
                })
            }
        } else {
            val detailsFacilitiesRight = pagerView.findViewById<View>(R.id.estate_details_facilities_right) as LinearLayout
            // INVISIBLE keeps the empty right cell's space in the layout instead of collapsing it
            // as GONE would.
            detailsFacilitiesRight.visibility = View.INVISIBLE
        }

        container.addView(pagerView)
        return pagerView
    }

    override
    fun startUpdate(container: ViewGroup) {
        super.startUpdate(container)
    }

    override
    fun destroyItem(container: ViewGroup, position: Int, pagerView: Any) {
        // Removes the view that instantiateItem returned; nothing is kept for reuse.
        container.removeView(pagerView as View)
    }

    interface Listener

    private companion object {
        const val TAG_EQUIPMEN = "equipmen"
        const val TAB_INDEX = "_"

        /**
         * Multiplier for the repeated page range and for the preview's start index.
         */
        const val INFINITE_NUMBER = 50
    }
}
