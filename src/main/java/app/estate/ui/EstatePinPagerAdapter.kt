/*
 * Builds swipeable cards for property pins, one page per PropertyItem, showing name, address,
 * first photo source, price with fees, a fee line, floor and building details, and a thumbnail.
 * Each page is a freshly inflated view that instantiateItem adds to the container and returns as
 * its own key, so isViewFromObject compares by identity and destroyItem just removes that view.
 * Tapping a card logs and then opens a detail fragment built from four keys, and tapping a
 * thumbnail logs and then opens an image preview. setPrimaryItem records the page and item
 * currently in front.
 */
package app.estate.ui

import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.viewpager.widget.PagerAdapter
import app.endpoints.PageScreen
import app.util2.AnalyticsLogger
import app.util2.FragmentNavigator
import app.util2.ImageLoader
import app.util2.StringUtils
import com.facebook.drawee.view.SimpleDraweeView
import inquiry.EstateDetailViews
import inquiry.EstateImagePreview
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.utils.UriUtils
import jp.co.weltalin.android.realestate.views.EstateDetailFragment4
import jp.co.weltalin.android.realestate.views.TopChildFragment

class EstatePinPagerAdapter(
    private val activity: TopActivity,
    private val estatePinItems: List<PropertyItem>,
    private val fragment: TopChildFragment?,
) : PagerAdapter() {

    private var currentView: View? = null
    private var currentItem: PropertyItem? = null

    override fun destroyItem(
        container: ViewGroup,
        position: Int,
        obj: Any,
    ) {
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        return estatePinItems.size
    }

    override fun instantiateItem(
        container: ViewGroup,
        position: Int,
    ): Any {
        // Inflated without a parent because the view is attached by hand with addView at the end.
        val v = LayoutInflater.from(activity)
            .inflate(R.layout.search_map_official_pager_normal_item, null)

        val estatePinItem = estatePinItems[position]

        val nameTextView = v.findViewById<TextView>(R.id.nameTextView)
        nameTextView.text = estatePinItem.key4

        // 物件種別タグは未使用
        v.findViewById<View>(R.id.estate_kind).visibility = View.GONE

        val addrTextView = v.findViewById<TextView>(R.id.list_item_address)
        addrTextView.text = estatePinItem.owner

        val transport = v.findViewById<TextView>(R.id.list_item_transport)
        // The transport line shows the first photo's source, and it is hidden when the photo list
        // is null or empty.
        val pinInfoPhotoList = estatePinItem.photos
        if (pinInfoPhotoList != null) {
            if (pinInfoPhotoList.isNotEmpty()) {
                transport.text = pinInfoPhotoList[0].source
                transport.visibility = View.VISIBLE
            } else {
                transport.visibility = View.GONE
            }
        } else {
            transport.visibility = View.GONE
        }

        val price = v.findViewById<TextView>(R.id.list_item_price)
        val buildingInfo1 = v.findViewById<TextView>(R.id.list_item_building_info1)
        val buildingInfo2 = v.findViewById<TextView>(R.id.list_item_building_info2)

        buildingInfo2.visibility = View.VISIBLE

        // サムネイル表示
        loadThumbnail(estatePinItem, v)

        val feeString = run {
            when {
                // An empty fee or "0" reads as なし, and any other value is number-formatted with 円
                // appended, so "0" gives 管理費等なし in the price line.
                TextUtils.isEmpty(estatePinItem.displayLabel) || StringUtils.isEqual(estatePinItem.displayLabel, "0") -> "なし"
                else -> "${StringUtils.formatNumber(estatePinItem.displayLabel)}円"
            }
        }

        // metadata is the large red amount, followed by the smaller fee text, all in bold.
        price.text = HtmlCompat.fromHtml(
            "<B><BIG><font color=\"#FF0000\">${estatePinItem.metadata}</font></BIG><SMALL> 管理費等$feeString</SMALL></B>",
            HtmlCompat.FROM_HTML_MODE_COMPACT,
        )

        buildingInfo1.text = HtmlCompat.fromHtml(
            "<B><BIG>敷礼：${StringUtils.formatFee(estatePinItem.roomType)} / ${StringUtils.formatFee(estatePinItem.notice)}</BIG></B>",
            HtmlCompat.FROM_HTML_MODE_COMPACT,
        )

        // Four parts are joined by " / ". The first is the floor text with 階 appended, or "-" when
        // it is empty ("3" gives "3階"). Next come the formatted memo2 and displayLabelValue, each
        // falling back to "-". Last comes externalId joined with roomTypeText.
        val info = "${
            when {
                StringUtils.safeLength(estatePinItem.floorText) > 0 -> {
                    "${estatePinItem.floorText}階"
                }
                else -> {
                    "-"
                }
            }
        } / ${EstateDetailViews.orDefault(StringUtils.formatValue(estatePinItem.memo2), "-")} / ${
            EstateDetailViews.orDefault(
                estatePinItem.displayLabelValue,
                "-"
            )
        } / ${StringUtils.joinValues(estatePinItem.externalId, estatePinItem.roomTypeText)}"

        // 所在階情報等のセット
        buildingInfo2.text = info

        // タップ時のフラグメント表示設定
        v.setOnClickListener { openEstateDetail(this@EstatePinPagerAdapter, estatePinItem, it) }

        container.addView(v)
        return v
    }

    override fun setPrimaryItem(
        container: ViewGroup,
        position: Int,
        obj: Any,
    ) {
        // The cast holds because every page object is the view returned by instantiateItem.
        currentView = obj as View
        currentItem = estatePinItems[position]
        super.setPrimaryItem(container, position, obj)
    }

    override fun isViewFromObject(
        view: View,
        obj: Any,
    ): Boolean {
        return view === obj
    }

    private fun openEstateDetail(
        adapter: EstatePinPagerAdapter,
        item: PropertyItem,
        v: View,
    ) {
        // ログ送出
        AnalyticsLogger.sendScreenLog(
            adapter.activity,
            PageScreen.BOOKMARK_MAP,
            "minidtail",
            "detail",
            "0",
            null,
        )

        // When tryLock returns true the tap ends here, after the screen log has already been sent.
        if (FragmentNavigator.tryLock()) return

        // All four keys must be present, and if any is null the detail screen is not opened.
        val fm = item.key1 ?: return
        val bs = item.key2 ?: return
        val rm = item.key3 ?: return
        val en = item.key4 ?: return
        val f = EstateDetailFragment4.newInstance(fm, bs, rm, en)
        val manager = adapter.activity.supportFragmentManager
        val ft = manager.beginTransaction().replace(R.id.container, f)
        ft.addToBackStack(null)
        // The transaction, with its back-stack entry, is handed to the activity's pending fragment
        // manager rather than committed directly.
        adapter.activity.getPendingFragmentManager().commitTransaction(ft)
    }

    private fun loadThumbnail(
        pinInfo: PropertyItem,
        parent: View,
    ) {
        val image = parent.findViewById<SimpleDraweeView>(R.id.details_estate_appeal_image)
        val icon = parent.findViewById<ImageView>(R.id.list_magnifying_glass)

        // 虫眼鏡アイコンは非表示にしてリソースキャストしておく
        icon.visibility = View.GONE

        // noimageじゃないurl取得
        val uri = run {
            // Tries photoUrlValue, then imageUrl, skipping either one when it is empty or contains
            // "/noimage". Next comes the first imageUrls entry, which is not checked for
            // "/noimage". Otherwise the result is null, which selects the bundled no_image
            // drawable below.
            when {
                StringUtils.safeLength(pinInfo.photoUrlValue) > 0 && !pinInfo.photoUrlValue!!.contains(
                    "/noimage",
                )
                -> {
                    Uri.parse(pinInfo.photoUrlValue)
                }
                StringUtils.safeLength(pinInfo.imageUrl) > 0 && !pinInfo.imageUrl!!.contains(
                    "/noimage",
                )
                -> {
                    Uri.parse(pinInfo.imageUrl)
                }
                pinInfo.imageUrls.size > 0 -> {
                    Uri.parse(pinInfo.imageUrls[0])
                }
                else -> {
                    null
                }
            }
        }

        if (uri != null) {
            try {
                // The preview tap and the magnifier icon are enabled only after the sized
                // controller is set. If building it fails with NoClassDefFoundError, the error is
                // logged and the URI is loaded directly, without either of them.
                image.controller = ImageLoader.buildSizedController(uri)
                image.setOnClickListener { v: View -> onImageClick(this, pinInfo, v) }
                icon.visibility = View.VISIBLE
            } catch (e: NoClassDefFoundError) {
                AnalyticsLogger.logError(EstatePinPagerAdapter::class.java.name, "resize error", e)
                image.setImageURI(uri, activity)
            }
        } else {
            // override no_image
            image.setImageURI(UriUtils.resourceIdToUri(R.drawable.no_image, activity), activity)
        }
    }

    /**
     * Logs the thumbnail tap, then shows the item in EstateImagePreview.
     */
    private fun onImageClick(
        adapter: EstatePinPagerAdapter,
        item: PropertyItem,
        v: View,
    ) {
        // ログ送出
        AnalyticsLogger.sendScreenLog(
            adapter.activity,
            PageScreen.CORP_DETAIL,
            "estlist",
            "img",
            "0",
            null,
        )

        // プレビュー表示
        EstateImagePreview(adapter.activity).show(item)
    }
}
