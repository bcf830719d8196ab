/*
 * Shows a horizontal list of banners, one per ProfileRecord, each an image that opens a web page
 * when tapped. The adapter inflates one item view per holder and passes each record and its
 * position to the holder's bind. Bind sets the image, a content description and a click handler.
 * The click logs the position and then replaces the current fragment with a web view, through the
 * shared TopActivity.
 */
package app.estate.ui

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.endpoints.MediaKind
import app.endpoints.PageScreen
import app.extensions.ResourceUtils
import app.listing2.ProfileRecord
import app.util2.AccessibilityHelper
import app.util2.AnalyticsLogger
import app.util2.FragmentNavigator
import com.facebook.drawee.view.SimpleDraweeView
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.views.WebViewFragment2

class BannerCarouselAdapter(
    private val topActivity: TopActivity,
    private val dataSource: List<ProfileRecord>,
) : RecyclerView.Adapter<BannerCarouselAdapter.BannerViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val itemView = LayoutInflater.from(topActivity).inflate(R.layout.horizontal_carousel_item_view, parent, false)
        return BannerViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        // A position outside the list binds nothing, so the holder keeps whatever it showed
        // before.
        val bannerInfo = dataSource.getOrNull(position) ?: return
        holder.bind(topActivity, bannerInfo, position)
    }

    override fun getItemCount() = dataSource.size

    class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val bannerImage: SimpleDraweeView =
            itemView.findViewById(R.id.horizontal_banner_imageview)

        fun bind(topActivity: TopActivity, bannerInfo: ProfileRecord, position: Int) {
            // The image URI is parsed from the record's lastName field; the zip field becomes the
            // spoken description when it is not blank, otherwise a fixed banner string is used.
            bannerImage.setImageURI(Uri.parse(bannerInfo.lastName), topActivity)
            bannerImage.contentDescription = when {
                !bannerInfo.zip.isBlank() -> bannerInfo.zip
                else -> ResourceUtils.getString(topActivity, R.string.content_description_banner)
            }
            AccessibilityHelper.setAccessibilityRole(bannerImage, MediaKind.IMAGE)

            // The position is captured when the row is bound, so a tap logs the index of the row
            // this holder last showed.
            bannerImage.setOnClickListener { onBannerClick(topActivity, position, bannerInfo, it) }
        }

        /**
         * イベントを実行する
         * @param view
         */
        private fun onBannerClick(topActivity: TopActivity, position: Int, bannerInfo: ProfileRecord, view: View) {
            // Logs the position as a 1-based string, so the first banner is reported as "1".
            AnalyticsLogger.sendClickLog(
                topActivity,
                PageScreen.TOP,
                "hdimg",
                AnalyticsLogger.inducebnTag,
                (position + 1).toString()
            )
            val fragment = WebViewFragment2.newInstance(PageScreen.BANNER, bannerInfo.email)
            FragmentNavigator.replaceFragment(topActivity, fragment, null, true)
        }
    }
}
