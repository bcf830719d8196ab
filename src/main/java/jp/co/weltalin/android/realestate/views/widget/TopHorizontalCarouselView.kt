/*
 * A top-screen banner strip that inflates its own layout, shows profile records in a horizontal
 * RecyclerView that snaps to the centre, and sizes that list on every measure pass. bindData
 * supplies the activity and data and can be called again to rebuild the layout manager and
 * adapter. onMeasure caps the list height at the smaller of a dimension resource and a quarter of
 * the screen height.
 */
package jp.co.weltalin.android.realestate.views.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.extensions.pixels
import app.extensions.setSize
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import app.listing2.ProfileRecord
import app.estate.ui.BannerCarouselAdapter
import app.util2.CenterSnapHelper
import app.util2.DeviceEnvironment

//トップ画面の横スクロールカルーセルビュー
class TopHorizontalCarouselView : LinearLayout {
    /**
     * Property initializers run after the LinearLayout super constructor in every constructor, so
     * the layout is inflated into this view before the RecyclerView lookup below.
     */
    private val inflatedView: View = inflate(context, R.layout.top_horizontal_carousel_view, this)
    private var horizontalCarousel = inflatedView.findViewById<RecyclerView>(R.id.top_horizontal_banners_recycler_view)

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun bindData(activity: TopActivity, dataSource: List<ProfileRecord>) {
        horizontalCarousel.layoutManager = LinearLayoutManager(activity).apply { orientation = RecyclerView.HORIZONTAL }
        // The snap helper is attached directly and not kept in any field.
        CenterSnapHelper().also { it.attachToRecyclerView(horizontalCarousel) }
        horizontalCarousel.adapter = BannerCarouselAdapter(activity, dataSource)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // The large-screen dimension is used when DeviceEnvironment reports WebView as available,
        // and the normal one otherwise.
        val maxHeight = if(DeviceEnvironment.isWebViewAvailable()) {
            context.resources.getDimension(R.dimen.carousel_height_large_screen)
        } else {
            context.resources.getDimension(R.dimen.carousel_height_normal)
        }

        //画面の高さの1/4を上限とする
        val maxHeightForSmallScreen = (context.resources.configuration.screenHeightDp.pixels * 0.25f)
        // The height is the smaller of the two values, truncated to Int. For example, a
        // quarter-screen value of 400 and a dimension of 480 give 400. This runs after
        // super.onMeasure on every measure pass.
        horizontalCarousel.setSize(ViewGroup.LayoutParams.MATCH_PARENT, minOf(maxHeight, maxHeightForSmallScreen).toInt())
    }

    companion object
}
