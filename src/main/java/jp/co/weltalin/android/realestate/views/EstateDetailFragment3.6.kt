package jp.co.weltalin.android.realestate.views

import android.app.AlertDialog
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.view.animation.ScaleAnimation
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import app.search4.NoticeTexts
import app.search4.SearchConditions
import app.search.Favorite
import app.endpoints.ClosingStatus
import app.endpoints.EstateType
import app.endpoints.EstateVisitType
import app.endpoints.ToggleState
import app.util2.AccessibilityHelper
import app.util2.AnalyticsLogger
import app.util2.DateUtils
import app.util2.EstateTextFormatter
import app.util2.FavoriteHelper
import app.util2.SearchConditionCodec
import app.util2.SearchViewHelper
import helpers.StringUtils
import inquiry.EstateDetailViews
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.utils.accessibility.CustomImageView
import app.listing.EstateDetailCallback
import app.listing.EstateDetailListener
import app.listing2.ApplicationForm
import app.listing2.PropertyListing
import app.listing2.SearchResultItem

/**
 * Estate detail fragment: favorite registration and binding of the estate details.
 */
open class EstateDetailFragment3 : BaseFragment(), EstateDetailListener, EstateDetailCallback,
    BaseFragment.BaseFragmentListener {

    private var detailData: ApplicationForm? = null

    private var estate: PropertyListing = PropertyListing()
    private var estateId: String? = null
    private var bid3: String? = null
    private var articleId: String? = null
    private var estateId2: String? = null
    private var favoriteButtons: List<LinearLayout>? = null
    /**
     * Kept as fields so updateFavoriteState always receives the same instance; it routes through
     * the companion so the click handling stays in one place.
     */
    private val addFavoriteListener: View.OnClickListener =
        View.OnClickListener { view -> onAddFavoriteClick(this, view) }
    private val removeFavoriteListener: View.OnClickListener =
        View.OnClickListener { view -> onRemoveFavoriteClick(this, view) }
    private var favorite: Boolean = false

    /**
     * If topActivity or the stores are missing, nothing is saved and the favorite state stays as
     * it was.
     */
    private fun addToFavorites(ignoredView: View?) {
        val activity = topActivity ?: return
        val res = activity.resources
        dataManager?.let { dataManager ->
            dataManager.projectStore?.let { favoriteTable ->
                if (favoriteTable.isFull) {
                    AlertDialog.Builder(activity).apply {
                        setTitle("お気に入り登録")
                        setMessage(NoticeTexts.instance.favoriteLimit)
                        setPositiveButton("閉じる") { d, which -> ignoreDialogClick(d, which) }
                        setSecondaryDialog(show())
                    }
                    return
                }
                this@EstateDetailFragment3.dataManager?.savedSearchStore?.let { savedSearchTable ->
                    if (!savedSearchTable.exists(estateId, articleId)) {
                        FavoriteHelper.setFavoriteFlag(activity, estateId, articleId, true)
                    }
                }
                val item = Favorite().apply {
                    estateId = this@EstateDetailFragment3.estateId
                    bid = bid3
                    this.articleId = this@EstateDetailFragment3.articleId
                    estateId2 = this@EstateDetailFragment3.estateId2
                    closingStatus = ClosingStatus.NOT_CLOSED.code
                    createdAt = DateUtils.currentTimeMillisString()
                    // Deal type "2" saves the favorite with the toggle on; every other value,
                    // including null, saves it off.
                    if (estate.dealType == "2") {
                        toggleState = ToggleState.ON.code
                    } else {
                        toggleState = ToggleState.OFF.code
                    }
                    // In any other mode, titleText and subtitleText keep the defaults from
                    // Favorite().
                    if (DateChecker.isOwnerMode()) {
                        titleText = FavoriteHelper.getFavoriteText(activity, this@EstateDetailFragment3.estateId, true)
                        subtitleText = FavoriteHelper.getFavoriteText(activity, this@EstateDetailFragment3.estateId, false)
                    } else if (DateChecker.isRentMode() || DateChecker.isNewMode()) {
                        titleText = SearchViewHelper.instance.buildSearchKeywordsText(activity)
                        subtitleText = SearchConditionCodec.buildSearchText(activity).toString()
                    }
                }
                FavoriteHelper.saveAndSync(activity, item)
                // The flag is set only after saveAndSync, so the button state below reflects a
                // stored favorite.
                favorite = true

                favoriteButtons?.forEach { button ->
                    EstateDetailViews.instance.animateFavoriteIcon(activity, res, button)
                }
                // Only an ImageButton gets the heart and bounce; other view types just get the
                // shared state update.
                if (null != ignoredView) {
                    val icon = SearchViewHelper.instance.createHeartIcon(activity, R.color.fav_on)
                    when (ignoredView) {
                        is ImageButton -> ignoredView.apply {
                            setImageDrawable(icon)

                            // Scales from 1.5x back to 1.0x around the button centre over 800 ms;
                            // fillAfter holds the final 1.0x scale.
                            val animation = ScaleAnimation(
                                1.5f, 1.0f, 1.5f, 1.0f,
                                (width / 2).toFloat(), (height / 2).toFloat()
                            ).apply {
                                duration = 800
                                fillAfter = true
                                interpolator = BounceInterpolator()
                            }
                            startAnimation(animation)
                            setOnClickListener(null)
                        }
                    }
                }
                // Passing the remove listener makes the next tap on the favorite buttons remove
                // instead of add.
                updateFavoriteState(favorite, removeFavoriteListener)

                SearchViewHelper.instance.updateReviewCounter(activity)
            }
        }
    }

    /**
     * rootView must be set here; the non-nullable casts throw on a null view.
     */
    private fun bindRecommendationPoint() {
        // Hidden for deal type "2" even when a recommendation point exists.
        if (StringUtils.isSameValue(estate.dealType, "2") ||
            EstateTextFormatter.isBlankOrNull(estate.recommendationPoint)
        ) {
            (rootView?.findViewById<View>(R.id.details_estate_recommendation_point_area) as LinearLayout).visibility = View.GONE
        } else {
            (rootView?.findViewById<View>(R.id.details_estate_recommendation_point_value) as TextView).text =
                StringUtils.formatRecommendationPoint(estate.recommendationPoint)
        }
    }

    private fun bindEstateDetails() {
        val name = rootView?.findViewById<View>(R.id.details_estate_name) as TextView
        var estate_name = estate.estateName
        // An empty or null suffix adds nothing; name "A" with suffix "B" becomes "A B", which is
        // also the activity title.
        if (!TextUtils.isEmpty(estate.buildingSuffix)) {
            estate_name += " " + estate.buildingSuffix
        }
        name.text = estate_name
        topActivity?.setTitle(estate_name)

        run {
            // Nullable cast, so a layout without this view is tolerated here.
            val prText = rootView?.findViewById<View>(R.id.details_estate_pr) as TextView?
            prText?.visibility = if (DateChecker.isPrEnabled()) View.VISIBLE else View.GONE
        }

        val newDate = rootView?.findViewById<View>(R.id.details_estate_icon_date) as CustomImageView
        // The price-update icon wins over the new icon; the new icon appears only when the price
        // is not updated and the type is valid.
        val newDateVisibility = if (estate.isPriceUpdated) {
            newDate.apply {
                setImageResource(R.drawable.realestate_sp_icon_priceupdate_nt)
                contentDescription = topActivity?.getString(R.string.content_description_estate_details_icon_update_price)
            }
            View.VISIBLE
        } else if (!estate.isTypeValid) {
            View.GONE
        } else {
            newDate.apply {
                setImageResource(R.drawable.realestate_sp_icon_new_nt)
                contentDescription = topActivity?.getString(R.string.content_description_estate_details_icon_new)
            }
            View.VISIBLE
        }
        val forinvestmentx = rootView?.findViewById<View>(R.id.details_estate_forinvestmentx) as CustomImageView
        forinvestmentx.contentDescription = topActivity?.getString(R.string.content_description_estate_details_icon_investment)
        val attentionInvestment = rootView?.findViewById<View>(R.id.etails_usedapart_attention_investment) as TextView
        val forinvestmentxVisibility = if (estate.isInvestment) {
            attentionInvestment.text = NoticeTexts.instance.investmentBasis
            View.VISIBLE
        } else View.GONE
        val estateIndustry = rootView?.findViewById<View>(R.id.details_estate_icon_industry) as CustomImageView
        estateIndustry.contentDescription = topActivity?.getString(R.string.content_description_estate_details_icon_industry)
        val estateIndustryVisibility = if (estate.isIndustry) {
            View.VISIBLE
        } else View.GONE
        val estateHouse = rootView?.findViewById<View>(R.id.details_estate_icon_house) as CustomImageView
        val type = let {
            // The visit-type icon applies only to property kind "2"; a code fromCode does not map
            // leaves it hidden.
            if (StringUtils.isSameValue(estate.propertyKind, "2")) EstateVisitType.fromCode(estate.visitTypeCode)
            else null
        }
        val houseVisibility = type?.let {
            estateHouse.apply {
                setImageResource(it.iconRes)
                contentDescription = topActivity?.getString(it.contentDescriptionRes)
            }
            View.VISIBLE
        } ?: View.GONE
        // Visibilities are computed first and applied together because the mark-area checks below
        // reuse them.
        newDate.visibility = newDateVisibility
        forinvestmentx.visibility = forinvestmentxVisibility
        attentionInvestment.visibility = forinvestmentxVisibility
        estateIndustry.visibility = estateIndustryVisibility
        estateHouse.visibility = houseVisibility

        // This is not applied to a view; it only feeds the mark-area and contract-image checks.
        val contractVisibility = let {
            if (estate.saleStatus == "1") {
                View.VISIBLE
            } else View.GONE
        }

        val icon = rootView?.findViewById<View>(R.id.details_estate_icon) as ViewGroup
        // The mark area is shown as soon as at least one mark is visible
        val anyMarkVisible = newDateVisibility == View.VISIBLE ||
                forinvestmentxVisibility == View.VISIBLE ||
                estateIndustryVisibility == View.VISIBLE ||
                houseVisibility == View.VISIBLE ||
                contractVisibility == View.VISIBLE
        icon.visibility = if (anyMarkVisible) View.VISIBLE else View.GONE

        // walkTimeFilter is loaded as the contract image URI, so nothing is loaded while it is
        // empty.
        if (SearchConditions.instance.walkTimeFilter.isNotEmpty()) {

            // The top contract image is used only when all five marks are visible; otherwise the
            // lower one is used when the contract mark is.
            if (newDateVisibility == View.VISIBLE &&
                forinvestmentxVisibility == View.VISIBLE &&
                estateIndustryVisibility == View.VISIBLE &&
                houseVisibility == View.VISIBLE &&
                contractVisibility == View.VISIBLE
            ) {

                val estateContract = rootView?.findViewById<SimpleDraweeView>(R.id.details_estate_icon_contract_top_ver_4)

                estateContract?.setImageURI(Uri.parse(SearchConditions.instance.walkTimeFilter), callerContext())

                val estateContractArea = rootView
                        ?.findViewById<LinearLayout>(R.id.details_estate_icon_contract_top_ver_4_area)

                estateContractArea?.visibility = View.VISIBLE

            } else if (anyMarkVisible) {

                if (contractVisibility == View.VISIBLE) {
                    val estateContract_bot = rootView?.findViewById<SimpleDraweeView>(R.id.details_estate_icon_contract_under_ver_4)

                    if (estateContract_bot != null) {
                        estateContract_bot.apply {
                            setImageURI(Uri.parse(SearchConditions.instance.walkTimeFilter), callerContext())
                            contentDescription = topActivity?.getString(R.string.content_description_estate_details_icon_contract)
                            // Width is 5.090909 times the height, so a view 22 px high is about
                            // 112 px wide.
                            setAspectRatio(5.090909f)
                            visibility = View.VISIBLE
                            accessibilityDelegate = AccessibilityHelper.instance.accessibilityDelegate
                        }
                    }
                }
                icon.visibility = View.VISIBLE

            }
        }


    }

    private fun removeFromFavorites() {
        val activity = topActivity ?: return
        val res = activity.resources
        // Removal goes by estateId alone; articleId plays no part here.
        FavoriteHelper.removeByCrossId(activity, estateId)
        favorite = false

        favoriteButtons?.forEach { button ->
            EstateDetailViews.instance.showFavoriteDisabled(activity, res, button)
        }
        // Passing the add listener makes the next tap add the favorite again.
        updateFavoriteState(favorite = favorite, listener = addFavoriteListener)
    }

    private fun showUsedApartmentNotice() {
        intentManager ?: return

        // The dates are read before they are cleared below.
        val startDate = intentManager!!.startDate
        val endDate = intentManager!!.endDate
        val estate = estate
        // Prefers detailData, then the first application form; with neither, it returns before
        // clearing, so the dates stay for a later call.
        val form = detailData ?: estate.applicationForms.takeIf { it.isNotEmpty() }?.get(0) ?: return
        // Clearing the dates and detailData makes one set of dates show the dialog at most once.
        intentManager!!.startDate = null
        intentManager!!.endDate = null
        detailData = null
        if (DateChecker.isReminderAllowed(topActivity, startDate != null && endDate != null)
            || isMakeReminderCallDialog(startDate, endDate, form.bank, form.branch, form.owner)
        ) {
            // page must be non-null here.
            createAgentDialog(page!!, EstateType.USED_APARTMENT, form.address, form.zipCode, form.phone, false)
        }
    }

    private fun addGroupedViews(container: LinearLayout?, itemList: Map<Int, List<SearchResultItem>>) {
        for ((key, value) in vi.j0_2.g(itemList)) {
            // Groups for which createSimilarEstateItem returns null are skipped; a null container
            // adds nothing.
            createSimilarEstateItem(value, key)?.let { container?.addView(it) }
        }
    }

    companion object {
        private fun restoreScrollPosition(fragment: EstateDetailFragment3) {
            // Only the vertical position is restored; x is always reset to 0.
            fragment.detailsScrollView?.scrollTo(0, fragment.savedScrollY)
        }

        private fun onMapLinkClick(topActivity: TopActivity, fragment: EstateDetailFragment3, ignoredView: View?) {
            // This logs exactly what onMapIconClick logs, so the two taps cannot be told apart in
            // the log.
            AnalyticsLogger.instance.sendScreenLog(
                topActivity,
                fragment.page,
                "map",
                "_",
                "0",
                fragment.estate.typeCode
            )
            fragment.openMapPreview()
        }

        private fun onMapIconClick(topActivity: TopActivity, fragment: EstateDetailFragment3, ignoredView: View?) {
            AnalyticsLogger.instance.sendScreenLog(
                topActivity,
                fragment.page,
                "map",
                "_",
                "0",
                fragment.estate.typeCode
            )
            fragment.openMapPreview()
        }

        private fun onRemoveFavoriteClick(fragment: EstateDetailFragment3, ignoredView: View?) {
            // Taps before the favorite buttons are bound are ignored and not logged.
            if (fragment.favoriteButtons != null) {
                fragment.removeFromFavorites()
                AnalyticsLogger.instance.sendScreenLog(
                    fragment.topActivity,
                    fragment.page,
                    "favreg",
                    "hd",
                    "0",
                    fragment.articleId
                )
            }
        }

        private fun onAddFavoriteClick(fragment: EstateDetailFragment3, ignoredView: View?) {
            // The log is sent even when addToFavorites returned early, for example on a full
            // table; it matches the remove log exactly.
            if (fragment.favoriteButtons != null) {
                fragment.addToFavorites(ignoredView)
                AnalyticsLogger.instance.sendScreenLog(
                    fragment.topActivity,
                    fragment.page,
                    "favreg",
                    "hd",
                    "0",
                    fragment.articleId
                )
            }
        }

        private fun onMapButtonClick(topActivity: TopActivity, fragment: EstateDetailFragment3, ignoredView: View?) {
            // Only the "btn" label separates this log from the other map taps.
            AnalyticsLogger.instance.sendScreenLog(
                topActivity,
                fragment.page,
                "map",
                "btn",
                "0",
                fragment.estate.typeCode
            )
            fragment.openMapPreview()
        }
    }
}
