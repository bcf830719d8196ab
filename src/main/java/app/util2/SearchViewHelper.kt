package app.util2

import android.app.AlertDialog
import android.content.Context
import app.tabs.createScaleAnimation
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.annotation.SuppressLint
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import android.widget.ImageView
import android.widget.AdapterView
import android.view.ViewGroup
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.endpoints.PageScreen
import app.customlog.ViewLogParamList
import app.search4.AppConfig
import app.endpoints.SwipeDirection
import app.estate.search.SaveConditionService
import app.estate.ui.ImagePagerAdapter
import ui.PhotoPagerAdapter
import app.estate.ui.PropertyItem
import app.extensions.launchMain
import app.listing.ActionCallback
import app.listing.AddressListener
import app.listing.PermissionCallback
import app.listing2.PropertyListing
import app.listing2.SearchCondition
import app.search4.Symbol
import app.voice.RecognitionGuard
import app.voice.VoiceSession
import inquiry.EstateDetailViews
import inquiry.PhotoZoomManager
import jp.co.weltalin.android.customlog.CustomLogSender
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.views.BookmarkTabFragment
import jp.co.weltalin.android.realestate.views.EstateMapFragment
import jp.co.weltalin.android.realestate.views.HistoryTabFragment
import savecondition.SaveConditionsV2Fragment
import jp.co.weltalin.android.realestate.views.widget.ControlViewPager
import jp.co.weltalin.android.realestate.views.widget.PreviewViewPager
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.withContext

object SearchViewHelper {

    /** The words of a memo (split on half- or full-width spaces) joined with the separator. */
    fun formatMemo(memo: String?, separator: String): String =
        memo.orEmpty().split(" ", "\u3000").filter { it.isNotBlank() }.joinToString(separator)

    /** A shown, non-cancelable dialog with a spinner and the message, dismissed by the caller. */
    // 路線ごとに「路線名：駅名、駅名」とし、路線の間は " / " でつなぐ (無ければ "-")
    fun formatLineAndStations(lineStations: List<jp.co.weltalin.android.realestate.managers.entity.LineStations>?): String =
        lineStations.orEmpty().groupBy { it.line?.name ?: "" }
            .map { (line, list) -> line + "：" + list.mapNotNull { it.station?.name }.filter { it.isNotEmpty() }.joinToString("、") }
            .joinToString(" / ").ifEmpty { "-" }

    fun createProgressDialog(context: Context, message: String): AlertDialog {
        val layout = android.widget.LinearLayout(context).apply {
            setPadding(48, 48, 48, 48)
            addView(ProgressBar(context))
            addView(TextView(context).apply { text = message; setPadding(32, 0, 0, 0) })
        }
        return AlertDialog.Builder(context).setView(layout).setCancelable(false).show()
    }

    val instance: SearchViewHelper get() = this

    /**
     * Fills the star area (the view, or its kuchikomi_star_area) with five stars for a review score ("3.5"): whole points show full, a
     * remaining half point shows a faded star, the rest empty. An unreadable score shows none lit.
     */
    fun showReviewStars(context: Context?, score: String?, starArea: View?) {
        val area = (starArea?.findViewById<View>(R.id.kuchikomi_star_area) ?: starArea) as? ViewGroup ?: return
        context ?: return
        val value = score?.toDoubleOrNull() ?: 0.0
        area.removeAllViews()
        for (i in 1..5) {
            area.addView(TextView(context).apply {
                text = "★"
                setTextColor(if (value >= i - 0.5) 0xFFF5A623.toInt() else 0xFFDDDDDD.toInt())
                alpha = if (value >= i || value < i - 0.5) 1f else 0.5f
            })
        }
    }

    /**
     * Slides the overlay view with the given id out of the screen in the swiped direction, fading
     * it, and dismisses the overlay when the slide ends.
     */
    fun slideOutPager(activity: TopActivity, direction: SwipeDirection, viewId: Int) {
        val view = activity.findViewById<View>(viewId) ?: return
        val distance = if (direction == SwipeDirection.SWIPE_UP) -view.height.toFloat() else view.height.toFloat()
        val animation = TranslateAnimation(0f, 0f, 0f, distance)
        animation.duration = 400
        animation.fillAfter = true
        animation.setAnimationListener(PreviewFadeOutListener(view, activity))
        view.startAnimation(animation)
    }

    /**
     * Tells the user that the place of the address could not be found.
     */
    fun showLocationErrorDialog(activity: android.app.Activity) {
        AlertDialog.Builder(activity)
            .setMessage("位置情報を取得できませんでした")
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Shows (or hides) a review block again after its count label is laid out anew.
     */
    fun adjustReviewLayout(view: View, visible: Boolean) {
        view.visibility = visibilityFor(visible)
    }

    /**
     * A toast for development builds only; release builds show nothing.
     */
    fun showDebugToast(context: Context?, text: String?, duration: Int) {
        if (AppConfig.release) return
        showToast(context, text, duration)
    }

    /**
     * A message with a single OK button. Both callers pass 0 as flag, which changes nothing.
     */
    fun showMessageDialog(activity: android.app.Activity?, message: String, flag: Int) {
        activity ?: return
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }

    fun visibilityFor(visible: Boolean): Int = if (visible) VISIBLE else GONE

    /**
     * The read / new icon of a list row: the read icon takes precedence; a row new since the last
     * search or newly opened shows the new icon; otherwise INVISIBLE keeps its space.
     */
    fun setNewBadgeIcon(icon: ImageView?, isRead: Boolean, isNewArrival: Boolean, isNew: Boolean) {
        icon ?: return
        when {
            isRead -> icon.setImageResource(R.drawable.rent_read_list)
            isNewArrival || isNew -> icon.setImageResource(R.drawable.rent_new_list)
            else -> { icon.visibility = INVISIBLE; return }
        }
        icon.visibility = VISIBLE
    }

    /** An icon image for a list row's icon area, sized and spaced as given. */
    fun createIconView(context: Context, width: Int, height: Int, leftMargin: Int = 0, marginBottom: Int = 0, resId: Int): ImageView {
        val view = ImageView(context)
        view.layoutParams = android.widget.LinearLayout.LayoutParams(width, height).apply {
            this.leftMargin = leftMargin
            bottomMargin = marginBottom
        }
        view.adjustViewBounds = true
        view.setImageResource(resId)
        return view
    }

    /** An icon image with a margin on each side as given (the new-flat list's badges). */
    fun createMarginImageView(context: Context, width: Int, height: Int, leftMargin: Int = 0, topMargin: Int = 0, rightMargin: Int = 0, bottomMargin: Int = 0, drawableResId: Int): ImageView? =
        createIconView(context, width, height, resId = drawableResId).apply { (layoutParams as android.widget.LinearLayout.LayoutParams).setMargins(leftMargin, topMargin, rightMargin, bottomMargin) }

    /** A result list's image preview of item; its detail button runs onDetail. */
    fun showImagePreview(activity: TopActivity, item: PropertyItem, onDetail: () -> Unit) {
        inquiry.EstateImagePreview(activity, null, onDetail).show(item)
    }

    /** After a favourite is added from a list, the bottom tabs of the screen refresh their badge. */
    fun updateReviewCounter(activity: android.app.Activity?) {
        postFavoriteBadgeUpdate(activity, activity?.findViewById(R.id.top_container))
    }

    /** Sets text on view and shows it only when visible. */
    fun setOptionalText(view: TextView?, visible: Boolean, text: CharSequence?) {
        view ?: return
        view.text = text
        view.visibility = visibilityFor(visible)
    }

    /**
     * A missing context or text shows nothing. With a delay the toast is posted to the main
     * thread that much later.
     */
    /** Shows an error message as a long toast, from any thread. */
    fun showErrorToast(context: Context?, message: String) {
        Handler(Looper.getMainLooper()).post { showToast(context, message, Toast.LENGTH_LONG) }
    }

    fun showToast(context: Context?, text: String?, duration: Int, delay: Long = 0L) {
        if (context == null || text == null) return
        val show = { Toast.makeText(context, text, duration).show() }
        // A toast needs a looper: from a background thread (network and coroutine callbacks) it is posted to the main one.
        if (delay > 0L || Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).postDelayed(show, delay)
        } else {
            show()
        }
    }

    /**
     * Binds the bottom tabs (top, favourites, history, saved conditions) found in root. The tab
     * of the current screen is shown selected and does nothing; another tab opens its screen.
     * Taps within delay ms of this call are ignored, so a tap landing while the screen is still
     * changing opens nothing.
     */
    fun setupBottomTabs(activity: TopActivity, root: View?, page: PageScreen?, selectedTabId: Int, delay: Long) {
        if (root == null) return
        val enabledAt = SystemClock.uptimeMillis() + delay
        for (tabId in bottomTabIds) {
            val tab = root.findViewById<View>(tabId) ?: continue
            tab.isSelected = tabId == selectedTabId
            tab.setOnClickListener {
                if (tabId == selectedTabId || SystemClock.uptimeMillis() < enabledAt) return@setOnClickListener
                when (tabId) {
                    R.id.bottom_tab_top -> FragmentNavigator.showRootFragment(activity)
                    R.id.bottom_tab_favorite -> FragmentNavigator.replaceFragment(activity, BookmarkTabFragment.create(), null, false)
                    R.id.bottom_tab_hist -> FragmentNavigator.replaceFragment(activity, HistoryTabFragment.create(), null, false)
                    R.id.bottom_tab_saved -> FragmentNavigator.replaceFragment(activity, SaveConditionsV2Fragment.newInstance(), null, false)
                }
            }
        }
    }

    /**
     * After a favourite is added or removed, the bottom tabs under view refresh their badge.
     */
    fun postFavoriteBadgeUpdate(activity: android.app.Activity?, view: View?) {
        if (activity == null) return
        refreshSavedBadge(view)
    }

    /**
     * After a favourite is added, the favourite tab of the bottom tabs under view plays its scale
     * animation.
     */
    fun playFooterAnimation(view: View?) {
        val tab = view?.findViewById<View>(R.id.bottom_tab_favorite) ?: return
        tab.startAnimation(tab.createScaleAnimation())
    }

    /**
     * The current search's conditions as one line of text, kept with a favourite.
     */
    fun buildSearchKeywordsText(context: Context): String {
        val condition = ConditionJsonParser.parseConditionsObject(ConditionJsonParser.buildCurrentSearchJson(context))
        return SearchConditionUtil.buildConditionSummary(condition, Int.MAX_VALUE, context) ?: ""
    }

    /**
     * Shows or hides the new-arrival badge of the saved-conditions tab found in view.
     */
    fun refreshSavedBadge(view: View?) {
        val badge = view?.findViewById<TextView>(R.id.bottom_tab_saved_badge) ?: return
        launchMain { updateSearchConditionBadge(badge.context, badge) }
    }

    /**
     * The view-log entries of the bottom tabs under a screen with them (section "footer", one per
     * tab in tab order, and "save_badge" while the saved-conditions tab shows its new-arrival
     * badge), handed to callback on the main thread once the badge state is read.
     */
    fun fetchViewLogParams(activity: android.app.Activity?, context: Context?, page: PageScreen?, callback: (ViewLogParamList) -> Unit) {
        val ctx = context ?: activity ?: return
        launchMain {
            val badge = withContext(IO) { SaveConditionService(ctx).hasNewArrivalBadgeAtBottom() }
            val params = ViewLogParamList()
            bottomTabLogNames.forEachIndexed { i, name -> params.add("footer", name, i.toString()) }
            if (badge) params.add("footer", "save_badge", "3")
            callback(params)
        }
    }

    private val bottomTabLogNames = arrayOf("top", "fav", "hist", "save")

    /**
     * Lets go of the images and listeners under view when its screen is destroyed, so the
     * bitmaps are not kept alive by a view that is no longer shown.
     */
    fun recycleView(view: View?) {
        if (view == null) return
        if (view is ImageView) {
            view.setImageDrawable(null)
        }
        view.background = null
        if (view is ViewGroup && view !is AdapterView<*>) {
            view.setOnClickListener(null)
            for (i in 0 until view.childCount) {
                recycleView(view.getChildAt(i))
            }
        } else if (view !is AdapterView<*>) {
            view.setOnClickListener(null)
        }
    }

    /**
     * The icon-font glyph iconRes drawn in colorRes, textSize dp high, centred on a square of size
     * dp.
     */
    fun createIconDrawable(context: Context, @StringRes iconRes: Int, @ColorRes colorRes: Int = R.color.white, textSize: Float, size: Float = textSize): Drawable {
        val density = context.resources.displayMetrics.density
        val sizePx = Math.max(1, (size * density + 0.5f).toInt())
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = IconTypefaces.loadIconTypeface(context)
            this.textSize = textSize * density
            color = ContextCompat.getColor(context, colorRes)
            textAlign = Paint.Align.CENTER
        }
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val baseline = sizePx / 2f - (paint.descent() + paint.ascent()) / 2f
        Canvas(bitmap).drawText(context.getString(iconRes), sizePx / 2f, baseline, paint)
        return BitmapDrawable(context.resources, bitmap)
    }

    /**
     * Where a search looks: the prefecture (when withPrefecture), then its cities, areas and
     * stations, each name once, joined with the Japanese comma.
     */
    fun describeCondition(condition: SearchCondition, withPrefecture: Boolean): String {
        val names = mutableListOf<String>()
        if (withPrefecture) {
            condition.prefecture.name?.takeIf { it.isNotEmpty() }?.let(names::add)
        }
        condition.cities.forEach { city -> city.name?.takeIf { it.isNotEmpty() }?.let(names::add) }
        condition.railLines.forEach { area -> area.name.takeIf { it.isNotEmpty() }?.let(names::add) }
        condition.stations.forEach { line -> line.station?.name?.takeIf { it.isNotEmpty() }?.let(names::add) }
        return names.distinct().joinToString(Symbol.JP_COMMA.value)
    }

    /**
     * The other conditions of a search (price, layout, ...) as their labels, joined with separator,
     * or with the Japanese comma when separator is empty.
     */
    fun describeSearchCondition(context: Context, condition: SearchCondition, separator: String): String {
        val kindCode = condition.articleKind.code ?: return ""
        val keys = ApiParamBuilder.getConditionKeys(kindCode, condition.otherCriteria)
        val labels = SearchConditionUtil.buildConditionLabels(context, condition, keys).values.flatten()
        return labels.joinToString(separator.ifEmpty { Symbol.JP_COMMA.value })
    }

    private val bottomTabIds = intArrayOf(R.id.bottom_tab_top, R.id.bottom_tab_favorite, R.id.bottom_tab_hist, R.id.bottom_tab_saved)


    /**
     * A company's address without coordinates: the address is handed to the device's map app
     * (geo: query). Without an address or a map app nothing opens.
     */
    fun showInquiryForm(activity: android.app.Activity, address: String?, name: String?, kind: String?) {
        if (address.isNullOrEmpty()) return
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))))
        } catch (e: android.content.ActivityNotFoundException) {
        }
    }

    /** Loads a VR tour in the web view; PreviewWebViewClient shows the page once it has loaded. */
    @SuppressLint("SetJavaScriptEnabled")
    fun loadVrTour(webView: WebView, url: String, progressBar: ProgressBar?, contentView: View?) {
        webView.settings.javaScriptEnabled = true
        progressBar?.visibility = VISIBLE
        webView.webViewClient = PreviewWebViewClient(webView, progressBar, contentView)
        webView.loadUrl(url)
    }

    class PreviewWebViewClient(
        private val webView: WebView,
        private val progressBar: ProgressBar?,
        private val contentView: View?
    ) : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // Navigation inside the preview is always blocked
            return true
        }

        /**
         * The page and content are shown only once loading finishes; until then the progress bar
         * stays up.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            webView.visibility = VISIBLE
            progressBar?.visibility = GONE
            contentView?.visibility = VISIBLE
        }

        /**
         * On error only the progress bar is hidden; the web view and content keep their current
         * visibility.
         */
        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            progressBar?.visibility = GONE
        }
    }


    class ImagePreviewPageListener(
        private val previewPager: PreviewViewPager,
        private val mainPager: ControlViewPager,
        private val imageUrls: List<String>,
        private val item: PropertyItem,
        private val imagePreview: View
    ) : ViewPager.OnPageChangeListener {

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        /**
         * The pos argument is not used; both pagers are read from mainPager.currentItem.
         */
        override fun onPageSelected(pos: Int) {
            // Maps the main pager position onto the preview strip so a looping main pager stays in
            // range, e.g. currentItem 7 with 5 URLs selects preview 2. An empty imageUrls throws
            // ArithmeticException.
            previewPager.currentItem = mainPager.currentItem % imageUrls.size

            (previewPager.adapter as? ImagePagerAdapter)?.let {
                // The selection is stored before notifyDataSetChanged so the redraw highlights the
                // new page.
                it.selectedPosition = previewPager.currentItem
            }
            previewPager.adapter?.notifyDataSetChanged()

            val adapter = mainPager.adapter as? PhotoPagerAdapter
            // Zoom is applied only when the main adapter is PhotoPagerAdapter and has a
            // photoView.
            adapter?.getPhotoView()?.let { photoView ->
                val currentScale = photoView.scale
                val minScale = photoView.minimumScale
                val maxScale = photoView.maximumScale
                val validPosition = EstateMapper.nextPageIndex(mainPager.currentItem, item.tags.size)
                PhotoZoomManager.getInstance().applyZoom(currentScale, minScale, maxScale, validPosition)
            }
        }

        override fun onPageScrollStateChanged(pos: Int) {
            // Receives the pager's scroll state value, passed on as is.
            EstateDetailViews.updateImagePreview(mainPager, imageUrls.size, pos, imagePreview)
        }
    }

    /**
     * For callers that need a listener but ignore page changes.
     */
    class NoOpPageListener : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        override fun onPageSelected(pos: Int) {}
        override fun onPageScrollStateChanged(pos: Int) {}
    }


    class ControlPagerReadyListener(
        private val activity: TopActivity
    ) : ControlViewPager.SwipeListener {
        /**
         * Every swipe slides the preview root view out in the swiped direction.
         */
        override fun onSwipe(controlViewPagerCallBack: SwipeDirection) {
            slideOutPager(
                activity,
                controlViewPagerCallBack,
                R.id.preview_root_view
            )
        }
    }


    class MapLocationListener(
        private val geoAddress: String?,
        private val address: String?,
        private val activity: TopActivity
    ) : AddressListener {
        override fun onAddressFound(lat: String, lng: String) {
            // Rejects an empty latitude or longitude, or one equal to the string "0"; a value such
            // as "0.0" passes.
            val isValidLatLng = StringUtils.lengthOf(lat) > 0 && !StringUtils.isSame(lat, "0") &&
                    StringUtils.lengthOf(lng) > 0 && !StringUtils.isSame(lng, "0")

            if (isValidLatLng) {
                val mapFragment = EstateMapFragment.create()
                val propertyListing = PropertyListing()
                mapFragment.setMapParams(
                    propertyListing,
                    lat, lng,
                    geoAddress.orEmpty(),
                    address.orEmpty(),
                    true,
                    PageScreen.MAP_PREVIEW,
                    false
                )
                val mapTransaction = activity.supportFragmentManager.beginTransaction()
                mapTransaction.replace(R.id.container, mapFragment).addToBackStack(null)
                // The transaction is queued on the activity rather than committed here.
                activity.getPendingFragmentManager().commitTransaction(mapTransaction)
            } else {
                SearchViewHelper.showLocationErrorDialog(activity)
            }
        }

        /**
         * Any lookup failure shows the same dialog as an invalid position, then returns false.
         */
        override fun onError(req: ApiRequest, response: OkHttpCommonManager.Result?): Boolean {
            SearchViewHelper.showLocationErrorDialog(activity)
            return false
        }
    }

    class EllipsizeLayoutListener(
        private val textView: TextView,
        private val maxLines: Int,
        private val ellipsis: String,
        private val trimOffset: Int
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Trims when the text reaches maxLines lines, including exactly maxLines. maxLines
            // must be at least 1.
            if (textView.lineCount >= maxLines) {
                val endOfLastLine = textView.layout.getLineEnd(maxLines - 1)
                // Cuts the last allowed line short to make room for the ellipsis, e.g. line end
                // 60, ellipsis "..." (3) and trimOffset 0 gives 60 - 2 - 0 = 58. A negative result
                // makes subSequence throw.
                val end = endOfLastLine - (ellipsis.length - 1) - trimOffset
                textView.text = textView.text.subSequence(0, end).toString() + ellipsis
            }
            // Runs once: setting the text triggers another layout, which would otherwise trim
            // again.
            textView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }

    class ViewLayoutCallback(private val container: Any, private val callback: (Any) -> Unit) :
        ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * container must be a View or the cast throws. The listener is removed before the
         * callback, so it fires only once.
         */
        override fun onGlobalLayout() {
            (container as View).viewTreeObserver?.removeOnGlobalLayoutListener(this)
            callback(container)
        }
    }


    class CurrentPhotoViewProvider(
        private val mainPager: ControlViewPager
    ) : () -> uk.co.senab.photoview.PhotoView? {
        override fun invoke(): uk.co.senab.photoview.PhotoView? {
            // Null when the adapter is not PhotoPagerAdapter or has no photoView.
            return (mainPager.adapter as? PhotoPagerAdapter)?.getPhotoView()
        }
    }


    class ToggleVisibilityAnimationListener(
        private val target: View
    ) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {
            target.visibility = VISIBLE
        }

        /**
         * INVISIBLE keeps the view's layout space after the animation.
         */
        override fun onAnimationEnd(animation: Animation) {
            target.visibility = INVISIBLE
        }

        override fun onAnimationRepeat(animation: Animation) {}
    }


    class PreviewFadeOutListener(
        private val fadeView: View,
        private val activity: TopActivity
    ) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {
            // The 400 ms fade runs alongside the animation; the overlay is dismissed when the
            // animation ends, not the fade.
            fadeView.animate().alpha(0.0f).setDuration(400)
        }

        override fun onAnimationEnd(animation: Animation) {
            activity.dismissOverlay()
        }

        override fun onAnimationRepeat(animation: Animation) {}
    }


    class SearchFadeOutListener(
        private val fadeView: View,
        private val activity: TopActivity
    ) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {
            fadeView.animate().alpha(0.0f).setDuration(400)
        }

        override fun onAnimationEnd(animation: Animation) {
            activity.dismissOverlay2()
        }

        override fun onAnimationRepeat(animation: Animation) {}
    }

    /**
     * The saved-condition check runs on the IO dispatcher; the view is updated on the main thread.
     */
    suspend fun updateSearchConditionBadge(
        context: Context,
        badgeView: TextView?
    ) = withContext<Unit>(IO) {
        val hasNewArrivalBadge = SaveConditionService(context).hasNewArrivalBadgeAtBottom()
        launchMain {
            badgeView?.visibility = if (hasNewArrivalBadge) VISIBLE else GONE
        }
    }

    /**
     * Voice search. Without the microphone permission it is asked for (request 1; the fragment's
     * onRequestPermissionsResult calls this again). Then the voice screen opens with the stations
     * as spoken examples; the recognised words go into editText and the search runs through
     * fragment when it is an ActionCallback.
     */
    fun startVoiceSearch(activity: TopActivity, editText: EditText, stations: List<String>, fragment: Fragment) {
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            fragment.requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), 1)
            return
        }
        val session = VoiceSession(activity, "ja", "JP")
        session.setExamples(stations)
        session.setErrorHandler(
            SearchScreenListener(session, editText, CustomLogSender(activity), fragment as? ActionCallback, activity)
        )
        activity.setVoiceSession(session)
        session.start()
    }

    class SearchScreenListener(
        private val speechManager: VoiceSession,
        private val searchEditText: EditText,
        private val customLogSender: CustomLogSender,
        private val searchFragment: ActionCallback?,
        private val activity: TopActivity
    ) : RecognitionGuard {
        /**
         * Adding is always allowed.
         */
        override fun canAdd(manager: VoiceSession): Boolean = true

        override fun canAddText(manager: VoiceSession, text: String): Boolean {
            // Speech is stopped and released before the text is used, so no further results
            // arrive.
            speechManager.stopWithRelease()
            searchEditText.setText(text)
            // Puts the cursor after the recognised text.
            searchEditText.setSelection(searchEditText.text.length)
            searchEditText.requestFocus()

            customLogSender.logEvent(
                "vsearch",
                hashMapOf(
                    "act_id" to "exec",
                    "act_type" to "voice",
                    "query" to text
                )
            )

            searchFragment?.onAction()
            return true
        }

        override fun canReplace(manager: VoiceSession): Boolean {
            speechManager.stopWithRelease()
            // Replacing clears the activity's voice session.
            activity.setVoiceSession(null)
            return true
        }

        override fun canReplaceText(manager: VoiceSession, text: String): Boolean {
            speechManager.stopWithRelease()
            searchEditText.setText(text)
            searchEditText.setSelection(searchEditText.text.length)
            searchEditText.requestFocus()

            // Same as canAddText except act_type is "hint" instead of "voice".
            customLogSender.logEvent(
                "vsearch",
                hashMapOf(
                    "act_id" to "exec",
                    "act_type" to "hint",
                    "query" to text
                )
            )

            searchFragment?.onAction()
            return true
        }

    }

    class LocationPermissionHandler(
        private val fragment: Fragment,
        private val activity: TopActivity
    ) : PermissionCallback {
        override fun showMicPermissionDialog() {
            val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
            builder.setTitle("")
            builder.setMessage("音声入力するには、端末のマイクへのアクセス許可が必要です")
            builder.setPositiveButton("マイクへのアクセス許可を設定する") { di, i -> openAppSettings(activity, fragment, di, i) }
            builder.setNegativeButton("キャンセル") { di, i -> ignoreDialogClick(di, i) }
            val dlg: AlertDialog = builder.show()
            // The dialog is registered with the session manager.
            activity.loginSessionManager.register(dlg)
        }

        companion object {
            private fun openAppSettings(
                activity: TopActivity,
                fragment: Fragment,
                di: DialogInterface?,
                i: Int
            ) {
                // Opens this app's system details page, where the microphone permission can be
                // granted.
                val intent = Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.packageName)
                )
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                fragment.startActivity(intent)
            }

            /**
             * Cancel only closes the dialog.
             */
            private fun ignoreDialogClick(di: DialogInterface?, i: Int) {}
        }

        override fun onPermissionsResult(requestCode: Int, permissions: Array<String>, grantResult: IntArray) {
            // Forwards results to the fragment's own handler.
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResult)
        }
    }

}
