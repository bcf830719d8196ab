/*
 * Feeds a ViewPager on the property detail screen with pages that each show two
 * surrounding-environment images side by side, each with a title and a tap action that logs
 * analytics and opens a PreviewController. getCount and instantiateItem share one pairing rule:
 * the image count is rounded up to even and split into pairs. With two or more pairs, the page
 * count grows to loopPageCount so the pager can be swiped for a long stretch, and instantiateItem
 * folds each page position back onto a pair. The view returned by instantiateItem is the object
 * that isViewFromObject and destroyItem receive.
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
import app.listing2.ProfileDetails
import app.listing2.PropertyListing
import app.util2.AnalyticsLogger
import app.util2.StringUtils
import com.facebook.drawee.view.SimpleDraweeView
import inquiry.PreviewController
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.utils.UriUtils

/**
 * 物件詳細の周辺環境画像をスワイプするためのアダプターです。
 */
internal class EnvironmentImagePagerAdapter(
	private val activity: TopActivity,
	private val imageList: List<ProfileDetails>,
	private val estateDetailValueObject: PropertyListing
) : PagerAdapter() {

	// ループ表示用のページ数（偶数に切り上げた画像数の50倍）
	private val loopPageCount: Int =
		(if (imageList.size % 2 != 0) imageList.size + 1 else imageList.size) * 50

	/**
	 * instantiateItem returns the inflated page view itself as the key object, so an identity
	 * check is enough.
	 */
	override fun isViewFromObject(view: View, obj: Any): Boolean {
		return view == obj
	}

	/**
	 * Rounds the image count up to even and halves it to get the number of pairs. For example, 5
	 * images give 3 pairs and therefore 300 pages from loopPageCount. One or two images give a
	 * single page, and 0 images still give one blank page.
	 */
	override fun getCount(): Int {
		var imgListSize = imageList.size
		if (imgListSize % 2 != 0) {
			imgListSize++
		}
		val pageCount = imgListSize / 2
		if (pageCount >= 2) {
			return loopPageCount
		}
		return if (pageCount == 0) 1 else pageCount
	}

	override fun instantiateItem(viewGroup: ViewGroup, itemPosition: Int): Any {
		val layout = LayoutInflater.from(activity)
			.inflate(R.layout.estate_details_newhouse_pager, viewGroup, false)
		var viewPosition = itemPosition
		val viewCount = imageList.size
		// With no images, an empty page is still attached so that the one page getCount reports
		// has a view.
		if (viewCount == 0) {
			viewGroup.addView(layout)
			return layout
		}

		var i = 0

		// With more than two images, the page position is mapped to the left image of its pair as
		// (2*position+1) modulo the even-rounded count, minus one. For 5 images (rounded to 6),
		// position 1 gives 3%6=3, so index 2; position 2 gives index 4; position 3 wraps to 7%6=1,
		// so index 0. With one or two images only page 0 exists, so the position is used as is.
		if (viewCount > 2) {
			// Rounds a local copy up to even, so with an odd count the last pair has no right
			// image.
			var viewCount = viewCount
			if (viewCount % 2 != 0) {
				viewCount += 1
			}
			val viewLeftPosition = viewPosition * 2 + 1

			val loopCount = viewLeftPosition % viewCount

			if (itemPosition == 0) {
				viewPosition = i
			} else if (loopCount == 0) {
				viewPosition = viewCount / 2
			} else {
				viewPosition = loopCount - 1

			}

		}

		val strFormatter =
			StringUtils

		// 1番目の環境画像
		val environmentImageLeft = layout
			.findViewById<SimpleDraweeView>(R.id.estate_details_environment_image_left)
		// When the URL is empty, the bundled no_image drawable is shown instead of parsing
		// the URL.
		if (strFormatter.lengthOf(imageList[viewPosition].thirdValue) == 0) {
			environmentImageLeft.setImageURI(
				UriUtils
					.resourceIdToUri(R.drawable.no_image, activity), activity
			)
		} else {
			environmentImageLeft.setImageURI(Uri.parse(imageList[viewPosition].thirdValue), activity)
		}
		//環境タイトル
		val environmentTitleLeft = layout
			.findViewById<TextView>(R.id.estate_details_environment_name_left)
		var environmentName = strFormatter
			.toDisplayText(imageList[viewPosition].fifthValue)
		environmentTitleLeft.text = environmentName
		//環境アクション（プレビュー）

		val environmentLeft = layout
			.findViewById<LinearLayout>(R.id.estate_details_environment_left)
		////////////////////////////////////////////////////////////////////////
		//ANALYTICS
		////////////////////////////////////////////////////////////////////////
		val leftViewPosition = viewPosition

		environmentLeft.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View) {
				// The analytics label is the 1-based image index together with the listing's
				// typeCode.
				AnalyticsLogger.sendScreenLog(
					activity, PageScreen.ESTATE_DETAIL, "equipmen", "_",
					(leftViewPosition + 1).toString(), estateDetailValueObject.typeCode
				)
				// The preview opens at the tapped index shifted by size*50; for example, index 2
				// of 5 images becomes 252.
				PreviewController(
					imageList,
					leftViewPosition + imageList.size * 50,
					estateDetailValueObject,
					activity,
					null
				).show()
			}
		})

		// 2番目の環境画像
		val environmentImageRight: SimpleDraweeView
		// The right slot shows the next image. With an odd count, the last pair has none, and the
		// right block is hidden with INVISIBLE, so it keeps its space and the left image does not
		// move.
		viewPosition += 1
		if (viewPosition < imageList.size) {

			environmentImageRight = layout
				.findViewById<SimpleDraweeView>(R.id.estate_details_environment_image_right)
			if (strFormatter.lengthOf(imageList[viewPosition].thirdValue) == 0) {
				environmentImageRight.setImageURI(
					UriUtils
						.resourceIdToUri(R.drawable.no_image, activity), activity
				)
			} else {
				environmentImageRight.setImageURI(Uri.parse(imageList[viewPosition].thirdValue), activity)
			}
			//環境タイトル
			val environmentTitleRight = layout
				.findViewById<TextView>(R.id.estate_details_environment_name_right)
			environmentName = strFormatter
				.toDisplayText(imageList[viewPosition].fifthValue)
			environmentTitleRight.text = environmentName
			//環境アクション（プレビュー）
			val environmentRight = layout
				.findViewById<LinearLayout>(R.id.estate_details_environment_right)
			////////////////////////////////////////////////////////////////////////
			//ANALYTICS
			////////////////////////////////////////////////////////////////////////
			val finalViewPosition = viewPosition

			environmentRight.setOnClickListener(object : View.OnClickListener {
				override fun onClick(view: View) {
					AnalyticsLogger.sendScreenLog(
						activity, PageScreen.ESTATE_DETAIL, "equipmen", "_",
						(finalViewPosition + 1).toString(), estateDetailValueObject.typeCode
					)
					PreviewController(
						imageList,
						finalViewPosition + imageList.size * 50,
						estateDetailValueObject,
						activity,
						null
					).show()
				}
			})
		} else {
			// 2番目の環境画像
			val environmentRight = layout
				.findViewById<LinearLayout>(R.id.estate_details_environment_right)
			environmentRight.visibility = View.INVISIBLE

		}

		// The page must be attached to the container before it is returned; destroyItem later
		// removes this same view.
		viewGroup.addView(layout)
		return layout
	}

	override fun destroyItem(viewGroup: ViewGroup, position: Int, view: Any) {
		viewGroup.removeView(view as View)
	}

}
