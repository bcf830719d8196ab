/*
 * Stateless helpers for the property detail screen: they build detail rows, image views and
 * spacers, animate views, start dialer and transit intents, and open the tour-reservation page in
 * a fragment. Every function acts only on the views or activity passed in, and the object keeps no
 * fields. buildTransportText returns spanned text whose TransitLinkSpan clicks only work in a
 * TextView with LinkMovementMethod, which createDetailCell installs when given non-empty link
 * text. setupReserveButton wires taps to onReserveClick, which logs the tap and then, unless
 * FragmentNavigator.tryLock() returns true, calls openReserveWeb to push the web fragment onto the
 * back stack.
 */
package inquiry

import android.app.AlertDialog
import android.content.Intent
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.TextAppearanceSpan
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.viewpager.widget.ViewPager

import app.endpoints.ApiUrls
import app.endpoints.ApiType
import app.endpoints.BuildingStatus
import app.endpoints.EstateType
import app.endpoints.PageScreen
import app.endpoints.SearchField

import app.estate.ui2.MarginAnimation
import app.extensions.toPixels
import app.listing2.PropertyListing
import app.util2.AnalyticsLogger
import app.util2.EstateTextFormatter
import app.util2.FragmentNavigator
import app.util2.ConditionJsonParser
import app.util2.SearchViewHelper
import app.util2.StringUtils

import app.search4.NoticeTexts

import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.views.AppointmentWebFragment

object EstateDetailViews {

    /**
     * Image getter for the "<img>" tag in buildTransportText. It ignores imageSource and always
     * returns the gray train drawable bounded to an iconSize square. activity must be non-null
     * because of the !! dereference.
     */
    private fun createTrainIcon(activity: TopActivity?, iconSize: Int, imageSource: String?): Drawable? {
        val drawable = ResourcesCompat.getDrawable(activity!!.resources, R.drawable.icon_train_gray, null)
        drawable?.setBounds(0, 0, iconSize, iconSize)
        return drawable
    }

    /**
     * Refreshes the "n / total" counter and the left arrow of the image preview from the pager's
     * current item.
     */
    fun updateImagePreview(pager: ViewPager, imageCount: Int, scrollState: Int, imagePreviewRootView: View) {
        var position = 0
        // The counter is updated only when scrollState is 2, and then imageCount must be non-zero
        // because of the modulo. With imageCount 5, currentItem 3 gives index 4 and shows "4 / 5".
        // currentItem 4 wraps index to 0, so it shows "5 / 5".
        if (scrollState == 2) {
            val currentItem = pager.currentItem
            var index = currentItem + 1
            index %= imageCount
            position = if (currentItem == 0) 1 else if (index == 0) imageCount else index
        }
        if (position > 0) {
            val formatStr = StringUtils.Formatter.formatNumber(position) + " / " + StringUtils.Formatter.formatNumber(imageCount)
            (imagePreviewRootView.findViewById(R.id.preview_header_count) as TextView).text = formatStr
        }

        val leftArrow = imagePreviewRootView.findViewById(R.id.list_image_left_arrow) as ImageView
        // With one image or none, the arrow's visibility is left as it is. Otherwise the arrow is
        // hidden only on the first page.
        if (imageCount > 1 && pager.currentItem != 0) {
            leftArrow.visibility = View.VISIBLE
        } else if (imageCount > 1 && pager.currentItem == 0) {
            leftArrow.visibility = View.GONE
        }
    }

    /**
     * imageWidth is a percentage of the screen width, and imageHeight is converted with
     * toPixels(). When imageWidth is 0 or less, a bare ImageView is returned with no layout params
     * and no background.
     */
    fun createImageView(imageWidth: Int, imageHeight: Int, activity: TopActivity): ImageView {
        val imageView = ImageView(activity)
        val ctx = activity.applicationContext

        if (imageWidth > 0) {
            val metrics = ctx.resources.displayMetrics
            // Example: with a 1080 px screen and imageWidth 80, the width is 864 px. The left
            // margin becomes (1080 - 864) / 2 = 108, which centers the image.
            var width = (metrics.widthPixels * (imageWidth.toFloat() / 100)).toInt()
            var params: ViewGroup.MarginLayoutParams = LinearLayout.LayoutParams(width, imageHeight.toPixels())
            imageView.layoutParams = params

            if (metrics.widthPixels - width > 0) {
                params = imageView.layoutParams as ViewGroup.MarginLayoutParams
                params.setMargins((metrics.widthPixels - width) / 2, 0, 0, 0)
                imageView.layoutParams = params
            }
            imageView.setBackgroundColor(ContextCompat.getColor(ctx, R.color.details_newapart_item_bg_color))
        }
        return imageView
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * needed.
     */
    fun dialPhone(phoneNumber: String?, activity: TopActivity) {
        val context = activity.applicationContext
        val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber"))
        try {
            // Throws when no installed app handles tel: URIs. The catch turns that into a short
            // toast instead of a crash.
            activity.startActivity(callIntent)
        } catch (e: Exception) {
            SearchViewHelper.showToast(context, "電話番号を扱えるアプリがありません", Toast.LENGTH_SHORT)
        }
    }

    /**
     * Slide a view
     *
     * @param slideView 対象のView
     */
    fun slideView(slideView: View?, isUpward: Boolean, isArrivedInCenter: Boolean = true) {
        if (slideView == null) return

        //アニメーションの発動
        val can = MarginAnimation(slideView)
        // A duration of 0 applies the final margins at once, with no visible motion.
        can.duration = if (isArrivedInCenter) 100 else 0

        //画面外に自身の長さ分移動させる
        val height = if (slideView.height == 0) 195 else slideView.height
        // The view's height, or 195 if it has not been laid out yet, is passed as the first margin
        // argument when sliding up and as the second when sliding down.
        if (isUpward) {
            can.setMargins(-height, 0)
        } else {
            can.setMargins(0, -height)
        }
        // Clearing first stops any running slide, so the new animation starts from the view's
        // current margins.
        slideView.clearAnimation()
        slideView.apply {
            animation = can
            startAnimation(can)
        }
    }

    /**
     * Slide a view
     *
     * @param slideView 対象のView
     * @param duration MarginAnimationの実行時間
     */
    fun slideAwayView(slideView: View?, isUpward: Boolean, duration: Long = 100) {
        if (slideView == null) return

        //アニメーションの発動
        val can = MarginAnimation(slideView)
        can.duration = duration

        //画面外に自身の長さ分移動させる
        val height = if (slideView.height == 0) 117 else slideView.height
        // Unlike slideView, this anchors the animation to the top edge. It also adds 1000 to the
        // offset, so the view moves well past its own height.
        can.setEdge(MarginAnimation.topEdge)
        if (isUpward) {
            can.setMargins(-height - 1000, 0)
        } else {
            can.setMargins(0, -height - 1000)
        }

        slideView.clearAnimation()
        slideView.apply {
            animation = can
            startAnimation(can)
        }
    }

    /**
     * Passes the result of getFirstStationName, which may be an empty string, to
     * StringUtils.formatStationName.
     */
    fun getFormattedStationName(estate: PropertyListing?): String {
        return StringUtils.formatStationName(getFirstStationName(estate))
    }

    /**
     * Takes the first nearest station, else the first other station. Returns "" when estate is
     * null or both lists are empty.
     */
    fun getFirstStationName(estate: PropertyListing?): String {
        // Despite its name, this variable holds the chosen station name and stays "" when nothing
        // is found.
        var zipCode = ""
        if (estate == null) return zipCode
        if (!ConditionJsonParser.isNullOrEmptyList(estate.nearestStations)) {
            zipCode = estate.nearestStations[0]
        } else if (!ConditionJsonParser.isNullOrEmptyList(estate.otherStations)) {
            zipCode = estate.otherStations[0]
        }
        return zipCode
    }

    /**
     * Both sizes go through toPixels(), so callers pass unconverted units.
     */
    fun createSpace(width: Int, height: Int, activity: TopActivity): Space {
        val space = Space(activity)
        val params = LinearLayout.LayoutParams(width.toPixels(), height.toPixels())
        space.layoutParams = params
        return space
    }

    /**
     * Returns null for any cellType other than the four handled here. The cell is inflated without
     * a parent, so the caller must add it to a container itself.
     */
    fun createDetailCell(activity: TopActivity, title: String, value: String?, cellType: SearchField, isAppeal: Boolean = false, transLinkText: SpannableStringBuilder = SpannableStringBuilder()): View? {
        var cell: View? = null
        if (cellType === SearchField.NORMAL) {
            cell = activity.layoutInflater.inflate(R.layout.estate_details_cell_normal, null)
        } else if (cellType === SearchField.PRICE) {
            cell = activity.layoutInflater.inflate(R.layout.estate_details_cell_price, null)
        } else if (cellType === SearchField.ADDRESS) {
            cell = activity.layoutInflater.inflate(R.layout.estate_details_cell_address, null)
        } else if (cellType === SearchField.COMPANY_NAME) {
            cell = activity.layoutInflater.inflate(R.layout.estate_details_cell_company_name, null)
        }

        if (cell != null) {
            val titleText = cell.findViewById(R.id.cell_title) as TextView
            titleText.text = title
            val valueText = cell.findViewById(R.id.cell_value) as TextView
            // Non-empty link text, such as the output of buildTransportText, takes priority over
            // value.
            valueText.text = if (transLinkText.isNotEmpty()) transLinkText else value
            // LinkMovementMethod is what makes the ClickableSpans in the link text respond to
            // taps.
            if (transLinkText.isNotEmpty()) {
                valueText.movementMethod = LinkMovementMethod.getInstance()
            }
            // An appeal cell replaces any text set above with value in bold and the special color,
            // unless value is "-". Link text is overwritten in this case too.
            if (isAppeal && !StringUtils.Formatter.isEqual(value, "-")) {
                valueText.text = HtmlCompat.fromHtml("<b>" + value + " </b>", HtmlCompat.FROM_HTML_MODE_COMPACT)
                valueText.setTextColor(ContextCompat.getColor(activity, R.color.details_special_font_color))
                val lspacing = 2F.toPixels()
                valueText.setLineSpacing(lspacing, 1.0f)
            }
        }

        return cell
    }

    private fun enableView(v: View) {
        v.isEnabled = true
    }

    /**
     * The button is shown and wired only when form is "1"; for any other value, including null, it
     * is hidden.
     */
    fun setupReserveButton(reserveButton: LinearLayout, form: String?, logLink: String, kind: String, id: String, activity: TopActivity) {
        if (StringUtils.Formatter.isEqual(form, "1")) {
            reserveButton.setOnClickListener { v -> onReserveClick(activity, logLink, kind, id, v) }
            reserveButton.visibility = View.VISIBLE
        } else {
            reserveButton.visibility = View.GONE
        }
    }

    /**
     * Puts the shared favorite button into its "registered" look: enabled background, filled icon
     * and NoticeTexts.favoriteRemove label. Any null argument makes it a no-op.
     */
    fun showFavoriteEnabled(activity: TopActivity?, resources: Resources?, buttonLayout: LinearLayout?) {
        if (activity == null || resources == null || buttonLayout == null) return

        val icon = buttonLayout.findViewById(R.id.details_favorite_button_icon) as ImageView
        val text = buttonLayout.findViewById(R.id.details_favorite_button_text) as TextView
        buttonLayout.background = ResourcesCompat.getDrawable(resources, R.drawable.background_favorite_btn_enabled, null)
        icon.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.btn_detail_fav_on))

        text.text = NoticeTexts.favoriteRemove
    }

    /**
     * Counterpart of showFavoriteEnabled, using the disabled background, the empty icon and
     * NoticeTexts.favoriteAdd.
     */
    fun showFavoriteDisabled(activity: TopActivity?, resources: Resources?, buttonLayout: LinearLayout?) {
        if (activity == null || resources == null || buttonLayout == null) return

        val icon = buttonLayout.findViewById(R.id.details_favorite_button_icon) as ImageView
        val text = buttonLayout.findViewById(R.id.details_favorite_button_text) as TextView
        buttonLayout.background = ResourcesCompat.getDrawable(resources, R.drawable.background_favorite_btn_disabled, null)
        icon.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.btn_detail_fav_off))

        text.text = NoticeTexts.favoriteAdd
    }

    /**
     * Reuses the favorite button layout's view IDs to style it as a share button: the icon is
     * hidden and the text and border are recolored.
     */
    fun showShareButton(activity: TopActivity?, resources: Resources?, buttonLayout: LinearLayout?) {
        if (activity == null || resources == null || buttonLayout == null) return
        val icon = buttonLayout.findViewById(R.id.details_favorite_button_icon) as View
        val text = buttonLayout.findViewById(R.id.details_favorite_button_text) as TextView
        val border = buttonLayout.findViewById(R.id.border) as LinearLayout

        buttonLayout.background = ResourcesCompat.getDrawable(resources, R.drawable.background_share_btn, null)
        icon.visibility = View.GONE
        text.setTextColor(ContextCompat.getColor(activity, R.color.share_button_stroke_color))
        border.background = ResourcesCompat.getDrawable(resources, R.drawable.background_favorite_btn_disabled_shadow, null)

        // The bottom border strip is set to 2 units run through toPixels().
        val layoutParams = border.layoutParams
        layoutParams.height = 2.toPixels()
        border.layoutParams = layoutParams
    }

    /**
     * Switches the button to the enabled look, then makes the icon bounce from 1.5x back to 1x
     * over 800 ms. fillAfter keeps the final scale once the animation ends.
     */
    fun animateFavoriteIcon(activity: TopActivity?, resources: Resources?, buttonLayout: LinearLayout?) {
        if (activity == null || resources == null || buttonLayout == null) return

        showFavoriteEnabled(activity, resources, buttonLayout)

        // The pivot is the icon's center. If the icon has not been measured yet, width and height
        // are 0 and the scale is pivoted at its top-left corner.
        val icon = buttonLayout.findViewById<View>(R.id.details_favorite_button_icon)
        val scale = ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f,
                (icon.width / 2).toFloat(), (icon.height / 2).toFloat())
        scale.duration = 800
        scale.fillAfter = true
        scale.interpolator = BounceInterpolator()
        icon.startAnimation(scale)
    }

    /**
     * Fades the view in (made visible first) or out (gone at the end) over 200 ms.
     */
    fun fadeInOut(view: View?, isShown: Boolean) {
        view ?: return
        // Cancelling stops a fade-out still in progress, so its end action does not set the view
        // to GONE after a fade-in has begun.
        view.animate().cancel()
        if (isShown) {
            view.alpha = 0f
            view.visibility = View.VISIBLE
            view.animate().alpha(1f).setDuration(200L).start()
        } else {
            // The view is hidden only after it reaches alpha 0, so it fades out fully before
            // giving up its layout space.
            view.animate().alpha(0f).setDuration(200L).withEndAction { view.visibility = View.GONE }.start()
        }
    }

    /**
     * Guards against repeated taps: the view stays disabled for millis, then a runnable posted on
     * the view enables it again.
     */
    fun disableForDelay(view: View, millis: Long = 500) {
        view.isEnabled = false
        view.postDelayed({ enableView(view) }, millis)
    }

    /**
     * Returns def when data is null or empty; otherwise returns data unchanged.
     */
    fun orDefault(data: String?, def: String): String? = if (TextUtils.isEmpty(data)) def else data

    /**
     * The screen log is sent on every tap, before the navigator check.
     */
    private fun onReserveClick(activity: TopActivity, logLink: String, kind: String, id: String, view: View) {
        AnalyticsLogger.sendScreenLog(activity, PageScreen.ESTATE_DETAIL, "tour", logLink, "0", kind)
        // openReserveWeb runs only when FragmentNavigator.tryLock() returns false.
        if (FragmentNavigator.tryLock()) return
        openReserveWeb(kind, id, activity)
    }

    fun openReserveWeb(kind: String, id: String, activity: TopActivity) {

        // Uses the buy reservation URL unless kind maps to ApiType.NEW_API, in which case the
        // new-property URL is used.
        var url = ApiUrls.BUY_INQUIRY_RESERVE_WEB_URL.toString()
        if (ApiType.fromCode(kind) == ApiType.NEW_API)
            url = ApiUrls.NEW_INQUIRY_RESERVE_WEB_URL.toString()
        // id is appended directly to the base URL. A non-empty UTM parameter for this kind is then
        // appended after "&".
        url += id

        val utm = InquiryUrlBuilder.getUtmParam(kind)
        if (!TextUtils.isEmpty(utm)) {
            url += "&$utm"
        }

        val fm = activity.supportFragmentManager
        val tx = fm.beginTransaction()
        val fragment = AppointmentWebFragment.create().apply {
            setKind(kind)
            this.initialUrl = url
        }
        // Replacing the fragment in R.id.container with addToBackStack lets back return to the
        // detail screen. The transaction is committed through the activity's pending fragment
        // manager, not directly.
        tx.replace(R.id.container, fragment).addToBackStack(null)
        activity.getPendingFragmentManager().commitTransaction(tx)
    }

    /**
     * Builds one block per transport line: the line itself, then a train icon, then a "乗換情報" label
     * that is both restyled and clickable. Blocks are separated by a blank line. An empty list
     * gives an empty builder.
     */
    fun buildTransportText(topActivity: TopActivity?, transports: List<String>, isRent: Boolean = false): SpannableStringBuilder {
        val sb = SpannableStringBuilder()
        for (transportText in transports) {
            if (sb.isNotEmpty()) {
                sb.append("\n\n")
            }
            //路線のテキスト
            sb.append(transportText + "\n")
            //アイコン
            val iconSize = 20.toPixels()
            // Each block's " <img> " is turned into an image span by createTrainIcon, which
            // supplies a 20-unit train icon.
            sb.append(HtmlCompat.fromHtml("<img> ", HtmlCompat.FROM_HTML_MODE_COMPACT, { createTrainIcon(topActivity, iconSize, it) }, null))
            //乗り換え情報
            val transitInfoStartIndex = sb.length
            sb.append("乗換情報")
            // The label's start index is taken after the icon, so only the label text gets the
            // style and the link.
            sb.setSpan(TextAppearanceSpan(topActivity, R.style.contract_campaign_text), transitInfoStartIndex, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) // フォントを変える
            //リンク
            val stationName = try {
                // For rent, the station is the text before the first "駅". Otherwise it is the text
                // between "「" and "」". Lines without "駅" give "". A missing "」" makes substring
                // throw, and the catch turns that into "".
                when {
                    transportText.contains("駅") -> {
                        when {
                            // 賃貸処理
                            isRent -> transportText.substringBefore("駅")
                            else ->
                                // 賃貸以外
                                transportText.substring(transportText.indexOf("「") +1, transportText.indexOf("」"))
                        }
                    }
                    else -> ""
                }
            } catch (e : Exception) {
                ""
            }
            // This span runs to the current end of the builder, so it covers exactly the label
            // appended above.
            sb.setSpan(TransitLinkSpan(stationName, topActivity), transitInfoStartIndex, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return sb
    }

    /**
     * Click target for the transit label. It opens a transit app's route search with stationName
     * as the destination and the origin left empty.
     */
    class TransitLinkSpan(val stationName: String, val activity: TopActivity?) : ClickableSpan() {
        override fun onClick(widget: View) {

            try {
                val uriStr = "ytransit://conditions?from=&to=$stationName"
                val transitIntent = Intent(Intent.ACTION_VIEW, Uri.parse(uriStr))
                transitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // setPackage limits the intent to that one app. If the app is not installed,
                // startActivity throws and the catch shows an install prompt.
                transitIntent.setPackage("jp.co.weltalin.android.apps.transit")
                activity?.startActivity(transitIntent) // 対応アプリが存在する場合
            } catch (e: Exception) {
                // 対応アプリが存在しない場合
                val builder = AlertDialog.Builder(activity)
                // The positive button sends the user to the app's store page; cancel only
                // dismisses the prompt.
                builder.setTitle("対象のアプリがありません").setMessage("アプリをインストールしてください。").apply {
                    setPositiveButton("インストールする") { _, _ -> openPlayStore(activity) }
                    setNegativeButton("キャンセル") { _, _ -> }
                }
                val dialog = builder.show()
                // The shown dialog is registered with the activity's loginSessionManager, when the
                // activity is non-null.
                activity?.loginSessionManager?.register(dialog)
            }
        }

        /**
         * Opens the store listing for the same package named in setPackage, through ACTION_VIEW on
         * an https URL.
         */
        private fun openPlayStore(activity: TopActivity?) {
            activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=jp.co.weltalin.android.apps.transit")))
        }
    }

    /**
     * Decides whether the info section applies to this listing; a null listing returns false.
     */
    fun isInfoVisible(vo: PropertyListing?): Boolean {
        if (vo == null) return false
        val type = EstateType.fromCode(vo.typeCode)
        val isUsed = type === EstateType.USED_HOUSE
        val isLandSell = type === EstateType.LAND_SELL
        val isLand = type === EstateType.LAND
        val isOldHouLand = vo.statusCode == BuildingStatus.OLD_HOUSE.code || vo.statusCode == BuildingStatus.MAKE_WAY.code
        // Used houses always return false. Sale land and land also return false when their status
        // is old house or make-way. Every other case returns vo.isVisible. For example, LAND with
        // MAKE_WAY status gives false, while LAND with any other status gives vo.isVisible.
        return if (!isUsed && (!isLandSell || !isOldHouLand) && (!isLand || !isOldHouLand)) vo.isVisible else false
    }
}
