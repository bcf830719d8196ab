/*
 * Feeds a ViewPager with image pages built from a list of profile details, and fakes endless
 * looping by reporting many more pages than images and mapping each page back onto a list index.
 * Each page inflates its own layout, picks margins and scale type from the appeal template, and
 * loads the image URL for its mapped index. With an empty list, a single placeholder page is shown
 * instead.
 */
package app.estate.ui

import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import app.endpoints.AppealTemplate
import app.extensions.toPixels
import app.listing2.ProfileDetails
import com.facebook.drawee.view.SimpleDraweeView
import jp.co.weltalin.android.realestate.R

internal class ImagePagerAdapter5(
    private val context: Context,
    private val imageUrls: List<ProfileDetails>,
    private val isNewApart: Boolean,
    private val newApartTemplate: AppealTemplate?,
) :
    PagerAdapter() {
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val rootView =
            LayoutInflater.from(context).inflate(R.layout.estate_details_item_image_next_picture_preview_pager, container, false)
        val separatorView = rootView.findViewById<View>(R.id.details_pager_image_separator)
        // The separator is shown only when there are at least two images to move between.
        separatorView.visibility = if (imageUrls.size <= 1) View.GONE else View.VISIBLE
        val imageView = rootView.findViewById<SimpleDraweeView>(R.id.details_pager_image)
        // Folds the page position back into the list, giving the same result as position % size.
        // With 3 images, page 2 gives tmpMod 0, which becomes index 2. Page 4 gives tmpMod 2,
        // which becomes index 1.
        val tmpPosition =
            if (imageUrls.size > 1) {
                val tmpMod = (position + 1) % imageUrls.size
                if (position == 0) 0 else if (tmpMod == 0) imageUrls.size - 1 else tmpMod - 1
            } else position

        val isAppeal27 = newApartTemplate?.templateCode == AppealTemplate.APPEAL_TEMPLATE_27.templateCode

        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        ).apply {
            // Template 27 gets edge-to-edge images fitted to height. Every other template,
            // including a null template, gets 5-unit margins with a centre crop.
            if (isAppeal27) {
                setMargins(0, 0, 0, 0)
            } else {
                val dp = 5.toPixels().toInt()
                setMargins(dp, dp, dp, dp)
            }
        }

        imageView.layoutParams = layoutParams

        val scaleType = if (isAppeal27) { ScalingUtils.ScaleType.FIT_Y } else { ScalingUtils.ScaleType.CENTER_CROP }

        val hierarchy = GenericDraweeHierarchyBuilder.newInstance(imageView.resources)
            .setActualImageScaleType(
                scaleType
            )
            .build()
        imageView.hierarchy = hierarchy

        // An empty list reaches here only as page 0, because getCount reports 1 in that case.
        if (imageUrls.isEmpty()) {
            imageView.setActualImageResource(R.drawable.no_image)
        } else {
            imageView.setImageURI(imageUrls[tmpPosition].thirdValue)
        }



        container.addView(rootView)
        return rootView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        if (`object` is View) {
            container.removeView(`object`)
        }
    }

    override fun finishUpdate(container: ViewGroup) {
        super.finishUpdate(container)
    }

    /**
     * The list repeats 100 times over, so 3 images give 300 pages.
     */
    private val pageCount = imageUrls.size * 50 * 2

    /**
     * Looping applies only from two images up. One image gives 1 page and none gives 1 placeholder
     * page.
     */
    override fun getCount(): Int {
        return if (imageUrls.size >= 2) {
            pageCount
        } else if (imageUrls.isEmpty()) 1 else imageUrls.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }


}
