/*
 * Shows the listings in recentEstates two per page in a ViewPager, each half with an image, name,
 * price and line/station text, and opens the tapped listing's detail screen. getCount and
 * maxPageCount decide how many pages exist. instantiateItem maps a page position to the index of
 * its left listing and takes the next index as the right one. The host fragment is shared state:
 * instantiateItem reads its getBids() to choose the read styling, and the click handlers call
 * addBid before replacing R.id.container with an EstateDetailFragment4 on the back stack.
 */
package app.estate.ui

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import app.telvavia.DeeplinkErrorFragment
import app.listing2.ListingRecord
import app.util2.AnalyticsLogger
import app.util2.FragmentNavigator
import app.util2.StringUtils
import com.facebook.drawee.view.SimpleDraweeView
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.utils.UriUtils
import jp.co.weltalin.android.realestate.views.EstateDetailFragment4
import app.endpoints.PageScreen

/**
 * recentEstates is only read by index, and fragment supplies getBids() for the read styling and
 * addBid() when a listing is tapped.
 */
class RecentEstatePagerAdapter(
    private val activity: TopActivity,
    private val recentEstates: List<ListingRecord>,
    private val fragment: DeeplinkErrorFragment
) : PagerAdapter() {

    /**
     * This is the listing count rounded up to an even number, times 50, so three or more listings
     * give a long run of pages that instantiateItem wraps through. For example, 5 listings give 6
     * × 50 = 300 pages.
     */
    private val maxPageCount = when (recentEstates.size % 2) {
        0 -> recentEstates.size
        else -> recentEstates.size + 1
    } * 50

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View?)
    }

    override fun finishUpdate(container: ViewGroup) {
        super.finishUpdate(container)
    }

    override fun getCount(): Int {
        // count is the number of pairs, with an odd listing rounded up to a pair: 0 gives 0, 1 or
        // 2 give 1, and 5 gives 3. Two or more pairs return maxPageCount, a single pair gives one
        // page, and an empty list still gives one page.
        val count = (when (recentEstates.size % 2) {
            0 -> recentEstates.size
            else -> recentEstates.size + 1
        }) / 2
        return if (count >= 2) {
            maxPageCount
        } else {
            if (count == 0) {
                1
            } else {
                count
            }
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val view = LayoutInflater.from(activity)
            .inflate(R.layout.estate_details_item_deeplink_recommend, container, false)

        // With no listings the inflated page is returned unbound and is not added to the
        // container.
        if (recentEstates.isEmpty()) {
            return view
        }

        val recentEstateIndex: Int


        // 表示物件数が 2 以下の場合は画像をローテーション表示しない
        if (recentEstates.size > 2) {
            val rotatePageCount: Int = when (recentEstates.size % 2) {
                0 -> recentEstates.size
                else -> recentEstates.size + 1
            }
            // (2 * position + 1) % rotatePageCount is odd, and subtracting 1 gives the even left
            // index, so positions cycle through the pairs. With 5 listings (rotatePageCount 6),
            // positions 1, 2, 3 and 4 give left indexes 2, 4, 0 and 2.
            val estateIndex1 = (2 * position + 1) % (rotatePageCount)
            if (position == 0) {
                recentEstateIndex = 0
            } else if (estateIndex1 == 0) {
                recentEstateIndex = rotatePageCount / 2
            } else {
                recentEstateIndex = estateIndex1 - 1
            }
        } else {
            // One or two listings give a single page, so position is 0 and the pair is indexes 0
            // and 1.
            recentEstateIndex = position
        }


        // 左ページ
        val leftImageView = view.findViewById<SimpleDraweeView>(R.id.details_estate_recent_image1)
        // A url whose StringUtils.length is 0 falls back to the bundled no_image drawable, and the
        // right half does the same.
        if (StringUtils.length(recentEstates[recentEstateIndex].url) > 0) {
            leftImageView.setImageURI(
                Uri.parse(recentEstates[recentEstateIndex].url),
                activity
            )
        } else {
            leftImageView.setImageURI(
                UriUtils.resourceIdToUri(
                    R.drawable.no_image,
                    activity
                ), activity
            )
        }

        val leftNameView = view.findViewById<TextView>(R.id.details_estate_recent_name1)
        leftNameView.text = recentEstates[recentEstateIndex].name

        val leftPriceView = view.findViewById<TextView>(R.id.details_estate_recent_price1)
        leftPriceView.text = recentEstates[recentEstateIndex].price

        val leftSubtitleView = view.findViewById<TextView>(R.id.details_estate_recent_nearest1)
        if (StringUtils.length(recentEstates[recentEstateIndex].lineStation) > 0) {
            leftSubtitleView.text = recentEstates[recentEstateIndex].lineStation
        } else {
            leftSubtitleView.text = "-"
        }
        val leftLinearLayout = view.findViewById<LinearLayout>(R.id.details_estate_recent_left)
        // The listener captures the left index computed for this page, so a tap opens the listing
        // shown on it.
        leftLinearLayout.setOnClickListener { onLeftItemClick(recentEstateIndex, it) }
        // リンク遷移していたら
        if (fragment.getBids().contains(recentEstates[recentEstateIndex].xid)) {
            val newIcon = view.findViewById<ImageView>(R.id.new_read_icon1)
            // A listing whose xid is in the fragment's getBids() gets the read background and a
            // visible new_read_icon1, and each page starts from a freshly inflated view.
            leftLinearLayout.setBackgroundColor(
                ContextCompat.getColor(
                    activity,
                    R.color.details_recent_bg_color_read
                )
            )
            newIcon.visibility = View.VISIBLE
        }

        // 右ページ
        val rightRecentEstateIndex = recentEstateIndex + 1
        // The right listing is the next index. With an odd count the last pair has no right
        // listing, for example left index 4 of 5 listings.
        if (rightRecentEstateIndex < recentEstates.size) {
            val rightImageView = view.findViewById<SimpleDraweeView>(R.id.details_estate_recent_image2)
            if (StringUtils.length(recentEstates[rightRecentEstateIndex].url) > 0) {
                rightImageView.setImageURI(
                    Uri.parse(recentEstates[rightRecentEstateIndex].url),
                    activity
                )
            } else {
                rightImageView.setImageURI(
                    UriUtils.resourceIdToUri(
                        R.drawable.no_image,
                        activity
                    ), activity
                )
            }
            val rightNameView = view.findViewById<TextView>(R.id.details_estate_recent_name2)
            rightNameView.text = recentEstates[rightRecentEstateIndex].name

            val rightPriceView = view.findViewById<TextView>(R.id.details_estate_recent_price2)
            rightPriceView.text = recentEstates[rightRecentEstateIndex].price

            val rightSubtitleView =
                view.findViewById<TextView>(R.id.details_estate_recent_nearest2)
            if (StringUtils.length(recentEstates[rightRecentEstateIndex].lineStation) > 0) {
                rightSubtitleView.text = recentEstates[rightRecentEstateIndex].lineStation
            } else {
                rightSubtitleView.text = "-"
            }
            val rightLinearLayout = view.findViewById<LinearLayout>(R.id.details_estate_recent_right)
            rightLinearLayout.setOnClickListener {
                onRightItemClick(rightRecentEstateIndex, it)
            }
            // リンク遷移していたら
            if (fragment.getBids().contains(recentEstates[rightRecentEstateIndex].xid)) {
                val newIcon = view.findViewById<ImageView>(R.id.new_read_icon2)
                rightLinearLayout.setBackgroundColor(
                    ContextCompat.getColor(
                        activity,
                        R.color.details_recent_bg_color_read
                    )
                )
                newIcon.visibility = View.VISIBLE
            }

        } else {
            val rightLinearLayout = view.findViewById<LinearLayout>(R.id.details_estate_recent_right)
            // INVISIBLE rather than GONE keeps the empty half's space in the layout.
            rightLinearLayout.visibility = View.INVISIBLE
        }
        // The same view is added here and returned as the page key, which isViewFromObject
        // compares by identity and destroyItem removes.
        container.addView(view)
        return view

    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    /**
     * The tap is logged with the 1-based index before FragmentNavigator.tryLock() is checked,
     * returning when it is true, so a tap the lock turns away is still logged.
     */
    private fun onLeftItemClick(index: Int, view: View) {
        AnalyticsLogger.instance.sendScreenLog(
            activity,
            PageScreen.ESTATE_DETAIL_DEEPLINK_ERROR,
            "est_recom",
            "est_link",
            (index + 1).toString(),
            null
        )
        if (FragmentNavigator.tryLock()) {
            return
        }
        val fm = activity.supportFragmentManager
        val transaction = fm.beginTransaction()
        // Null key, kind and name become empty strings before being passed to
        // EstateDetailFragment4.newInstance, while xid is passed as is.
        val key = recentEstates[index].key ?: ""
        val xid = recentEstates[index].xid
        val kind = recentEstates[index].kind ?: ""
        val name = recentEstates[index].name ?: ""

        // instantiateItem checks getBids() for this xid when it chooses the read styling.
        fragment.addBid(xid)

        val fragmentNew = transaction.replace(
            R.id.container,
            EstateDetailFragment4.newInstance(key, xid, kind, name)
        )

        // Adding to the back stack lets back navigation return here after the detail fragment
        // replaces R.id.container.
        fragmentNew.addToBackStack(null)
        activity.getPendingFragmentManager().commitTransaction(fragmentNew)
    }

    /**
     * The navigation is the same as in onLeftItemClick, but the lock is checked before logging, so
     * a tap turned away sends no log.
     */
    private fun onRightItemClick(index: Int, view: View) {
        if (FragmentNavigator.tryLock()) {
            return
        }
        AnalyticsLogger.instance.sendScreenLog(
            activity,
            PageScreen.ESTATE_DETAIL_DEEPLINK_ERROR,
            "est_recom",
            "est_link",
            (index + 1).toString(),
            null
        )
        val fm = activity.supportFragmentManager
        val transaction = fm.beginTransaction()
        val key = recentEstates[index].key ?: ""
        val xid = recentEstates[index].xid
        val kind = recentEstates[index].kind ?: ""
        val name = recentEstates[index].name ?: ""
        fragment.addBid(xid)

        val fragmentNew = transaction.replace(
            R.id.container,
            EstateDetailFragment4.newInstance(key, xid, kind, name)
        )

        fragmentNew.addToBackStack(null)
        activity.getPendingFragmentManager().commitTransaction(fragmentNew)
    }
}
