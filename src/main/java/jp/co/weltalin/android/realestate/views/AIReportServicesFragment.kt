/*
 * Shows the surroundings tab of a rental AI report: a nearby-facility list, a route module, a
 * school-district module and a review module, topped by an anchor-link bar and followed by
 * source-credit texts with tappable parts. Data comes in through the constructor, and the facility
 * list is filtered and sorted in init. onCreateView inflates the layout and finds the route
 * module, and onViewCreated finds and binds the rest. Anchor links and credit texts are built
 * last, from the module visibilities after binding. Taps come back through acceptIndex,
 * onPositionSelected and accept, which log analytics and then scroll, navigate, or open a web page
 * or a login dialog.
 */
package jp.co.weltalin.android.realestate.views

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.TextAppearanceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import aireport.AIReportRentRoute
import aireport.AIReportSummaryContextValueObject
import aireport.ReviewContextValueObject
import aireport.SchoolDistrictContextValueObject
import aireport.SurroundingContext
import app.telvavia.TelvaViaDetailFragment
import app.telvavia.IndexCallback
import app.telvavia.IntCallback
import app.telvavia.PositionListener
import app.telvavia.StringCallback
import app.endpoints.ApiUrls
import app.endpoints.EstateType
import app.endpoints.FacilityGenre
import app.endpoints.InfoTab
import app.endpoints.PageScreen
import app.listing.ActionCallback
import app.listing2.AnchorLinkModuleObject
import app.util2.AnalyticsLogger
import app.util2.FragmentNavigator
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.LoginManager
import jp.co.weltalin.android.realestate.views.widget.LockableNestedScrollView

class AIReportServicesFragment(surroundingContext: SurroundingContext?, private val summaryContextValueObject: AIReportSummaryContextValueObject?) :
    TopChildFragment(), PositionListener, IndexCallback, StringCallback {

    /**
     * Route, review and school data are read once from the constructor argument, and all are null
     * when no SurroundingContext is given.
     */
    private val routeContext: AIReportRentRoute? = surroundingContext?.route

    /**
     * Stays empty unless a SurroundingContext was given. onPositionSelected indexes this same
     * filtered and sorted list, so a tapped position matches the order shown.
     */
    private var aroundFacilities: List<SurroundingContext.AroundGenre> = emptyList()

    private var reviewContext: ReviewContextValueObject? = surroundingContext?.reviewContext

    private val schoolContext: SchoolDistrictContextValueObject? = surroundingContext?.schoolDistrictContext

    /**
     * Rebuilt by refreshAnchorLinks so that entry i is the i-th link shown; acceptIndex relies on
     * that match.
     */
    private val anchorLinks: MutableList<AnchorLinkModuleObject> = arrayListOf()

    private lateinit var rootView: View

    private lateinit var scrollView: LockableNestedScrollView

    /**
     * Null until setScrollListener is called; acceptIndex still logs the tap but skips the scroll
     * while it is null.
     */
    private var scrollListener: IntCallback? = null

    private lateinit var aroundFacilitiesModuleView: AIReportAroundFacilitiesModuleView

    private lateinit var reviewModuleView: AIReportReviewModuleView

    private lateinit var reviewInfoText: TextView

    private lateinit var schoolInfoText: TextView

    private lateinit var schoolDescriptionView: View

    private lateinit var reviewDescriptionView: View

    /**
     * Kept only so onDestroyView can dismiss a dialog that is still showing.
     */
    private var dialog: AlertDialog? = null

    private lateinit var routeModuleView: AIReportRouteModuleView

    private lateinit var anchorLinkView: AIReportAnchorLinkModuleView

    private lateinit var schoolDistrictModuleView: AIReportSchoolDistrictModuleView

    /**
     * Readable from outside but assigned only in bindViews, so it is null until the view has been
     * created.
     */
    var serviceLimitBottomView: View? = null
        private set

    private lateinit var reviewDescriptionTitleHeader: TextView

    /**
     * page and pageId are the values sent with every analytics log in this class.
     */
    init {
        this.page = PageScreen.AI_REPORT_SURROUNDING_FACILITIES_TAB
        this.pageId = EstateType.RENTAL.code
        surroundingContext?.let {
            aroundFacilities = filterAndSortFacilities(it.aroundFacilities)
        }
    }

    /**
     * Adds links in the fixed order route, school, review, and only for modules that are VISIBLE.
     * For example, with the school module GONE the list is [FACILITIES_NEAR_STATION, REVIEW], so
     * index 1 means REVIEW.
     */
    private fun refreshAnchorLinks() {
        anchorLinks.clear()
        if (routeModuleView.visibility == View.VISIBLE) {
            anchorLinks.add(AnchorLinkModuleObject(InfoTab.FACILITIES_NEAR_STATION))
        }
        if (schoolDistrictModuleView.visibility == View.VISIBLE) {
            anchorLinks.add(AnchorLinkModuleObject(InfoTab.SCHOOL))
        }
        if (reviewModuleView.visibility == View.VISIBLE) {
            anchorLinks.add(AnchorLinkModuleObject(InfoTab.REVIEW))
        }
        anchorLinkView.showAnchorLinks(anchorLinks)
        anchorLinkView.setListener(this)
    }

    /**
     * An empty list hides the module and registers no listener. Otherwise this fragment becomes
     * its PositionListener.
     */
    private fun bindAroundFacilities(list: List<SurroundingContext.AroundGenre>) {
        if (list.isEmpty()) {
            aroundFacilitiesModuleView.visibility = View.GONE
        } else {
            aroundFacilitiesModuleView.showAroundFacilities(list)
            aroundFacilitiesModuleView.setListener(this)
        }
    }

    /**
     * Returns early when the fragment has no context, which also leaves the description and header
     * visibilities untouched.
     */
    private fun bindInfoTexts() {
        val context = this.context ?: return
        val reviewInfoSpannable = SpannableStringBuilder().also {
            for (part in ReviewInfoPart.values()) {
                appendClickableText(it, context, part.text, part.isClickable) {
                    if (part == ReviewInfoPart.REVIEW_INFO) {
                        openUrl("https://www.mansion-review.jp/")
                    }
                }
            }
        }
        reviewInfoText.text = reviewInfoSpannable
        // LinkMovementMethod is what routes taps on the TextView to the ClickableSpan parts.
        // Without it, the links would draw but do nothing.
        reviewInfoText.movementMethod = LinkMovementMethod.getInstance()

        val schoolInfoSpannable = SpannableStringBuilder().also {
            for (part in SchoolInfoPart.values()) {
                appendClickableText(it, context, part.text, part.isClickable) {
                    when (part) {
                        SchoolInfoPart.SCHOOL_INFO_1 ->
                            openUrl("https://nlftp.mlit.go.jp/ksj/gml/datalist/KsjTmplt-A27-v2_1.html")
                        SchoolInfoPart.SCHOOL_INFO_2 ->
                            openUrl("https://nlftp.mlit.go.jp/ksj/gml/datalist/KsjTmplt-A32-v2_0.html")
                        else -> Unit
                    }
                }
            }
        }
        schoolInfoText.text = schoolInfoSpannable
        schoolInfoText.movementMethod = LinkMovementMethod.getInstance()

        // The shared header is hidden only when neither the school module nor the review module is
        // VISIBLE; INVISIBLE counts as not visible here.
        reviewDescriptionTitleHeader.visibility =
            if (schoolDistrictModuleView.visibility != View.VISIBLE && reviewModuleView.visibility != View.VISIBLE) {
                View.GONE
            } else {
                View.VISIBLE
            }
        // Each description copies its module's exact visibility value, so a GONE module also
        // removes its credit text.
        schoolDescriptionView.visibility = schoolDistrictModuleView.visibility
        reviewDescriptionView.visibility = reviewModuleView.visibility
    }

    /**
     * Opens the URL in a WebViewFragment2 and hands it to FragmentNavigator to replace the current
     * screen.
     */
    private fun openUrl(url: String) {
        FragmentNavigator.replaceFragment(
            topActivity,
            WebViewFragment2.newInstance(webViewUrl = url),
            null,
            true
        )
    }

    /**
     * The start and end offsets are taken around the append, so the span covers only the new text.
     * For example, a builder of length 10 plus a 5-character text gives a span over [10, 15).
     * SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later outside this span.
     */
    private fun appendClickableText(
        spannableStringBuilder: SpannableStringBuilder,
        context: Context,
        text: String, isClickable: Boolean, clickEvent: () -> Unit
    ) {
        val textColor = context.getColor(R.color.ai_report_anchor_link_text)
        val start = spannableStringBuilder.length
        spannableStringBuilder.append(text)
        val end = spannableStringBuilder.length
        val span = if (isClickable) {
            ColorClickableSpan(textColor, handler = clickEvent)
        } else {
            TextAppearanceSpan(context, R.style.text_color_ai_normal)
        }
        spannableStringBuilder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * Sorts by FacilityGenre position. compareValues puts genres with no position (null) first,
     * and sortedWith is stable, so entries with equal positions keep their input order.
     */
    private fun filterAndSortFacilities(genreValueObjectsInput: List<SurroundingContext.AroundGenre>) :
            List<SurroundingContext.AroundGenre> {
        // Genre code "0412017" is left out of the around-facility list
        val filteredFacilities: MutableList<SurroundingContext.AroundGenre> = ArrayList()
        for (aroundGenre in genreValueObjectsInput) {
            if (aroundGenre.genreCode != "0412017") {
                filteredFacilities.add(aroundGenre)
            }
        }
        return filteredFacilities.sortedWith(Comparator<SurroundingContext.AroundGenre> { left, right ->
            val leftGenre = FacilityGenre.fromGenreCode(left.genreCode)
            val rightGenre = FacilityGenre.fromGenreCode(right.genreCode)
            compareValues(leftGenre?.position, rightGenre?.position)
        })
    }

    /**
     * An index outside anchorLinks or a link without a tab is ignored. Only the three known tabs
     * produce a label, and an empty label stops before both the log and the scroll.
     */
    override fun acceptIndex(index: Int) {
        val anchorLink = anchorLinks.getOrNull(index) ?: return
        val tab = anchorLink.linkName ?: return
        val label = when (tab) {
            InfoTab.FACILITIES_NEAR_STATION -> "nearby"
            InfoTab.SCHOOL -> "school"
            InfoTab.REVIEW -> "review"
            else -> ""
        }
        if (label.isEmpty()) return
        AnalyticsLogger.sendScreenLog(
            context,
            page, "link", label, "0", pageId
        )
        // Passes the target module's y offset within its parent to the scroll listener. Any
        // unmatched tab would give 0.
        scrollListener?.acceptInt(
            when (tab) {
                InfoTab.FACILITIES_NEAR_STATION -> routeModuleView.y.toInt()
                InfoTab.SCHOOL -> schoolDistrictModuleView.y.toInt()
                InfoTab.REVIEW -> reviewModuleView.y.toInt()
                else -> 0
            }
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        rootView = inflater.inflate(R.layout.fragment_ai_report_services, container, false)
        // The route module is found here, ahead of bindViews, because the forwarded lifecycle
        // calls below use it. As a lateinit property, it must be assigned before any of them runs.
        routeModuleView = rootView.findViewById(R.id.route_module_view)
        return rootView
    }

    override fun onStart() {
        super.onStart()
        routeModuleView.onStart()
    }

    override fun onDestroy() {
        super.onDestroy()
        routeModuleView.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews()
    }

    override fun onStop() {
        super.onStop()
        routeModuleView.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        routeModuleView.onLowMemory()
    }

    private fun bindViews() {
        aroundFacilitiesModuleView = rootView.findViewById<AIReportAroundFacilitiesModuleView>(R.id.around_facility_view)
        // Scrolling is switched off for this scroll view.
        scrollView = rootView.findViewById<LockableNestedScrollView>(R.id.service_scroll_view).apply {
            scrollingEnabled = false
        }
        reviewModuleView = rootView.findViewById(R.id.review_module_view)
        reviewInfoText = rootView.findViewById(R.id.review_info_text)
        schoolInfoText = rootView.findViewById(R.id.school_info_text)
        anchorLinkView = rootView.findViewById(R.id.service_anchor_link_view)
        schoolDistrictModuleView = rootView.findViewById(R.id.service_school_module_view)
        schoolDescriptionView = rootView.findViewById(R.id.school_description)
        reviewDescriptionView = rootView.findViewById(R.id.review_description)
        reviewDescriptionTitleHeader = rootView.findViewById(R.id.review_description_title_header)
        serviceLimitBottomView = rootView.findViewById(R.id.service_limit_bottom_view)

        bindAroundFacilities(aroundFacilities)
        // A missing summary passes an empty area name rather than null.
        reviewModuleView.bindReport(reviewContext, summaryContextValueObject?.oazaName ?: "")
        reviewModuleView.setListener(this@AIReportServicesFragment)
        routeModuleView.bindRoute(routeContext, summaryContextValueObject)
        schoolDistrictModuleView.bindSchoolDistrict(schoolContext)
        // These two run after every module is bound, because they read the module visibilities
        // that binding leaves behind.
        bindInfoTexts()
        refreshAnchorLinks()
    }

    /**
     * A position outside the list returns before anything happens. Navigation happens before the
     * genre is mapped, so a genre with no label still opens the detail screen but is not logged.
     */
    override fun onPositionSelected(position: Int) {
        val item = aroundFacilities.getOrNull(position) ?: return
        val detailFragment = TelvaViaDetailFragment(aroundFacilities, position)
        FragmentNavigator.replaceFragment(
            topActivity,
            detailFragment,
            null,
            false
        )
        val label = when (FacilityGenre.fromGenreCode(item.genreCode)) {
            FacilityGenre.SUPERMARKET -> "store"
            FacilityGenre.CONVENIENCE_STORE -> "cvs"
            FacilityGenre.BAKERY -> "bakery"
            FacilityGenre.CLEANERS -> "cleaning"
            FacilityGenre.BOOK_STORE -> "book"
            FacilityGenre.PHARMACY -> "drugstore"
            FacilityGenre.NURSERY_SCHOOL -> "nursery"
            FacilityGenre.KINDER_GARTEN -> "p_school"
            FacilityGenre.HOSPITAL -> "hospital"
            FacilityGenre.POST_OFFICE -> "p_office"
            FacilityGenre.BANK -> "bank"
            FacilityGenre.POLICE_STATION -> "police"
            FacilityGenre.PARK -> "park"
            FacilityGenre.STATION -> "station"
            FacilityGenre.BUS -> "busstop"
            else -> ""
        }
        if (label.isEmpty()) return

        AnalyticsLogger.sendScreenLog(
            context,
            page, "ar_facility", label, "0", pageId
        )
    }

    /**
     * The cast needs the fragment to be attached to a TopActivity and throws otherwise. A
     * logged-in user goes straight to the report page with the comment id appended to the base
     * URL. Anyone else gets a login dialog instead.
     */
    override fun accept(commentId: String) {
        val activity = this.activity as TopActivity
        if (LoginManager.isLoggedIn()) {
            openUrl(ApiUrls.CATALOG_KUCHIKOMI_REPORT_API_URL.toString() + commentId)
        } else {
            val builder = AlertDialog.Builder(activity)
            builder.setMessage("「違反報告する」をするには、Yahoo! JAPAN IDでログインが必要です。")
            builder.setPositiveButton("ログインする") { dialogInterface: DialogInterface, i: Int ->
                onLoginClicked(
                    activity,
                    dialogInterface,
                    i
                )
            }
            // The shown dialog is stored so onDestroyView can dismiss it.
            dialog = builder.show()
        }
    }

    /**
     * bindInfoTexts appends the parts in declaration order to build one sentence, and only
     * REVIEW_INFO gets a click action.
     */
    enum class ReviewInfoPart(val text: String, val isClickable: Boolean = false) {
        TEXT1("一部のクチコミ情報は"),
        REVIEW_INFO("マンションレビュー（外部サイト）", isClickable = true),
        TEXT3("より提供されています。")
    }

    /**
     * SCHOOL_INFO_1 and SCHOOL_INFO_2 are the two clickable parts, and each opens its own page.
     * The remaining parts are plain text.
     */
    enum class SchoolInfoPart(val text: String, val isClickable: Boolean = false) {
        TEXT1("検索結果は"),
        SCHOOL_INFO_1("「国土数値情報（小学校区データ）」（国土交通省）", isClickable = true),
        TEXT3("および"),
        SCHOOL_INFO_2("「国土数値情報（中学校区データ）」（国土交通省）", isClickable = true),
        TEXT4("の通学区域データをもとに、サンプル株式会社が提示しています。")
    }

    inner class ColorClickableSpan(private val color: Int, private val handler: () -> Unit) : ClickableSpan() {
        override fun onClick(widget: View) {
            handler()
        }

        /**
         * linkColor is set before super because ClickableSpan's drawing copies linkColor into the
         * text color. The underline that super switches on is then turned back off.
         */
        override fun updateDrawState(ds: TextPaint) {
            ds.linkColor = color
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }
    }

    override fun onDestroyView() {
        // The dialog is dismissed before the view goes away, so it does not outlive the screen.
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog = null
        super.onDestroyView()
    }

    fun setScrollListener(aiReportScrollListener: IntCallback) {
        scrollListener = aiReportScrollListener
    }

    companion object {
        private fun onLoginClicked(
            activity: TopActivity,
            dialogInterface: DialogInterface,
            i: Int
        ) {
            // Closes the dialog once the activity reports the login as done
            activity.setRefreshListener(object : ActionCallback {
                // The listener clears itself after one call, so later refreshes do nothing to the
                // already-dismissed dialog.
                override fun onAction() {
                    dialogInterface.dismiss()
                    activity.setRefreshListener(null)
                }
            })
            // The refresh listener is registered before login starts, so it is already in place
            // when the activity reports back.
            LoginManager.login(activity)
        }
    }
}
