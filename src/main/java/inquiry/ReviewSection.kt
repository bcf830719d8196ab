/*
 * Fills two review blocks of a property detail view from a Catalog: a compact summary
 * (details_kuchikomi_top) and a fuller table (details_kuchikomi_middle) with per-category scores
 * and up to two sample comments. preCat does all the binding, adds view-log entries to the
 * caller's ViewLogParamList, and attaches tap handlers. Each tap handler sends its own log through
 * ReviewPageViewLogs and then opens KuchikomiFragment through launchReviewList. Two global-layout
 * listeners shrink stars and text after the first layout pass if labels wrap or get ellipsized.
 * categoryCodes and commentViewIds are shared by preCat and ScoreEllipsisListener, so changing
 * either one changes both the binding and the ellipsis check.
 */
package inquiry

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.customlog.ReviewPageViewLogs
import app.customlog.ViewLogParamList
import app.endpoints.ContentType
import app.endpoints.EstateCategory
import app.endpoints.PageScreen
import app.extensions.setSquareSize
import app.extensions.toPixels
import app.listing2.Catalog
import app.listing2.SearchQueryBuilder
import app.listing2.PropertySummary
import app.listing2.UrlParts
import app.util2.FragmentNavigator
import app.util2.SearchViewHelper
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.views.BaseFragment.BaseFragmentListener
import jp.co.weltalin.android.realestate.views.KuchikomiFragment

/**
 * Has no instance state; every member lives in the companion and is called as ReviewSection.preCat
 * or ReviewSection.preScrollNote.
 */
class ReviewSection {
    companion object {
        /**
         * Order matters here: mapOf keeps insertion order, and preCat reads keys by position, so
         * key 2i goes on the left of row i and key 2i+1 on the right. Nine keys fill five rows,
         * which leaves the right cell of the last row blank. In this file only the keys and size
         * are read, and each key must equal the host string of the matching score entry.
         */
        val categoryCodes = mapOf(
            "お部屋の満足度" to "A01",
            "周辺施設・交通" to "B01",
            "デザイン/外観" to "A02",
            "子育て/生活環境" to "B02",
            "管理/お手入れ" to "A03",
            "治安・安全" to "B03",
            "住民の雰囲気" to "A04",
            "地域のコミュニティ" to "B04",
            "共有施設や設備" to "A05",
        )

        /**
         * Row i of the middle table shows categoryCodes keys 2i and 2i+1. ScoreEllipsisListener
         * walks the same five rows, so a new row needs both a new id here and two more keys above.
         */
        val commentViewIds = listOf(
            R.id.kuchikomi_line_1,
            R.id.kuchikomi_line_2,
            R.id.kuchikomi_line_3,
            R.id.kuchikomi_line_4,
            R.id.kuchikomi_line_5,
        )

        val providerCredits = mapOf(
            "MansionReview" to "情報提供元：マンションレビュー"
        )

        /**
         * Returns silently, without calling callbackPutPageView, if activity, view, manager or
         * catalog is null or either review block is missing from view. Once past those checks,
         * every path calls callbackPutPageView exactly once. manager is only null-checked.
         * pageScreen and the id arguments are captured by the tap handlers and passed on to
         * launchReviewList.
         */
        fun preCat(
            activity: TopActivity?,
            view: View?,
            manager: IntentManager?,
            pageScreen: PageScreen?,
            catalog: Catalog?,
            propertySummary: PropertySummary?,
            viewLogParams: ViewLogParamList,
            estateKindType: EstateCategory,
            estateName: String,
            estateId: String,
            shopIdList: List<String>,
            cpIdList: List<String>,
            propertyId: String,
            crossId: String,
            xid: String = "",
            bid: String = "",
            isViewIntroduce: Boolean = false,
            aggregationCode: String = "",
            sysCd: ContentType? = null,
            rentAdId: String = "",
            valueCallback2: BaseFragmentListener? = null,
            callbackPutPageView: () -> Unit,
        ) {
            if (activity == null) return
            if (view == null) return
            if (manager == null) return
            if (catalog == null) return
            val topView = view.findViewById<View>(R.id.details_kuchikomi_top) ?: return
            val middleView = view.findViewById<View>(R.id.details_kuchikomi_middle) ?: return
            // When catalog.active is set, neither block is made visible; the only effect is the
            // page-view callback.
            if (catalog.active) {
                callbackPutPageView.invoke()
                return
            }
            // Comments need both a positive count in catalog.second and a non-empty entries list.
            // For example, "3" with no entries still counts as no comments.
            val hasComments = StringUtils.toIntOrDefault(catalog.second) > 0 && catalog.entries.isNotEmpty()
            val hasScoreCount = StringUtils.toIntOrDefault(catalog.fourth) > 0
            val hasAverageScore = StringUtils.toDoubleOrDefault(catalog.first, 0.0) > 0.0
            // The blocks appear only when both the rating count (fourth) and the average (first)
            // are positive. For example, fourth "12" with first "0.0" hides everything, even if
            // there are comments.
            if (!(hasScoreCount && hasAverageScore)) {
                callbackPutPageView.invoke()
                return
            }
            // Copies the shown average and comment count into the summary before any view work, so
            // the summary matches what is displayed.
            if (propertySummary != null) {
                propertySummary.skkm = "1"
                propertySummary.ipi = catalog.first
                propertySummary.t01 = catalog.second
            }
            topView.visibility = View.VISIBLE
            middleView.visibility = View.VISIBLE
            val viewHelper = SearchViewHelper
            viewHelper.showReviewStars(activity, catalog.first, topView)
            val averageScore = topView.findViewById<TextView>(R.id.kuchikomi_average_score)
            averageScore?.text = catalog.first
            // The rating count is passed as its raw string, while the comment count is formatted
            // once below and reused in three different strings.
            val scoreCountText = activity.getString(R.string.kuchikomi_score_count_text_format, catalog.fourth)
            topView.findViewById<TextView>(R.id.kuchikomi_total_rating)?.text = scoreCountText
            val kuchikomiTopCommentCount = StringUtils.formatCount(catalog.second)
            val commentCountText = activity.getString(R.string.kuchikomi_comment_count_text_format, kuchikomiTopCommentCount)
            val totalCommentLabel = topView.findViewById<TextView>(R.id.kuchikomi_total_comment_label)
            val totalCommentGroup = topView.findViewById<RelativeLayout>(R.id.group_kuchikomi_total_comment_label)
            totalCommentLabel?.text = commentCountText
            // Shrinks the top block's stars and text if the comment label wraps past one line. See
            // TitleEllipsisListener.
            if (totalCommentLabel != null) {
                totalCommentLabel.viewTreeObserver?.addOnGlobalLayoutListener(
                    TitleEllipsisListener(totalCommentLabel, activity, topView, averageScore)
                )
            }

            // Without comments, no click listener is set; the icon and label are greyed out
            // instead, so the label stays visible but does nothing.
            if (hasComments) {
                totalCommentGroup?.setOnClickListener {
                    onTopTap(
                        activity, pageScreen, propertyId, estateKindType, estateName, estateId, aggregationCode,
                        shopIdList, cpIdList, crossId, xid, bid, sysCd, rentAdId, valueCallback2
                    )
                }
            } else {
                topView.findViewById<ImageView>(R.id.kuchikomi_image)
                    .setColorFilter(activity.getColor(R.color.kuchikomi_comment_disable_icon_color))
                totalCommentLabel?.setTextColor(ContextCompat.getColor(activity, R.color.kuchikomi_comment_disable_text_color))
            }
            // The top entry is logged whenever the block is shown, whether or not it can be
            // tapped.
            viewLogParams.add("review", "top", propertyId)

            viewHelper.showReviewStars(activity, catalog.first, middleView)
            val middleAverageScore = middleView.findViewById<TextView>(R.id.kuchikomi_average_score)
            middleAverageScore?.text = catalog.first
            val totalRatingCount = middleView.findViewById<TextView>(R.id.kuchikomi_total_rating_count)
            val ratingCountText = activity.getString(R.string.kuchikomi_total_rating_without_bracket, catalog.fourth)
            totalRatingCount?.text = ratingCountText

            val totalCommentCount = middleView.findViewById<TextView>(R.id.kuchikomi_total_comment_count)
            // Re-runs adjustReviewLayout on the label's grandparent after every layout change of
            // the label. This listener is never removed. If the label is not nested two levels
            // deep, the cast fails and nothing is adjusted.
            totalCommentCount.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                val group = totalCommentCount.parent.parent as? ViewGroup ?: return@addOnLayoutChangeListener
                viewHelper.adjustReviewLayout(group, true)
            }
            val txComment = middleView.findViewById<RelativeLayout>(R.id.touch_area_kuchikomi_total_comment_count)
            totalCommentCount?.text = activity.getString(R.string.kuchikomi_comment_count_text_format_modal, kuchikomiTopCommentCount)

            val totalCommentCountBottom = middleView.findViewById<TextView>(R.id.kuchikomi_total_comment_count_bottom)
            totalCommentCountBottom?.text = activity.getString(R.string.kuchikomi_read_more_comment, kuchikomiTopCommentCount)
            val button = middleView.findViewById<View>(R.id.kuchikomi_comment_bottom_button)
            // Set from hasComments here and again set VISIBLE below when comments exist, so the
            // visibility ends up the same either way.
            button?.visibility = viewHelper.visibilityFor(hasComments)

            // Flattens the score entries of all catalog items. Each UrlParts acts as one score,
            // with host as the category label and query as the score text.
            val urls = ArrayList<UrlParts>()
            catalog.items.forEach { urls.addAll(it.urls) }

            // Each row shows two categories: even index on the left, odd index on the right
            commentViewIds.withIndex().forEach {
                val i = it.index
                val left = 2 * i
                val right = (2 * i) + 1
                val row = middleView.findViewById<View>(it.value)
                val labelLeft = row.findViewById<TextView>(R.id.kuchikomi_label_left)
                // Positions past the key count yield an empty label rather than an exception.
                labelLeft?.text = categoryCodes.keys.elementAtOrNull(left) ?: ""

                // The first matching score wins. If nothing matches, the left score view keeps
                // whatever text the layout gave it.
                for (score in urls) {
                    // The "お部屋の満足度" label also takes the "お部屋自体の満足度" score
                    val isRoomSatisfaction = score.host == "お部屋自体の満足度" && labelLeft?.text == "お部屋の満足度"
                    if (!isRoomSatisfaction && score.host != labelLeft?.text) continue
                    val scoreLeft = row.findViewById<TextView>(R.id.kuchikomi_score_left)
                    // Shows "-" for "0", "0.0", "0.00" or anything that parses to 0.0, including
                    // text that falls back to the 0.0 default. Otherwise it shows the parsed
                    // Double's toString: "4.25" stays "4.25", while "4.50" becomes "4.5".
                    scoreLeft?.text = if (score.query != "0" && score.query != "0.0" && score.query != "0.00" &&
                        StringUtils.toDoubleOrDefault(score.query, 0.0).toString() != "0.0"
                    ) {
                        StringUtils.toDoubleOrDefault(score.query, 0.0).toString()
                    } else "-"
                    break
                }

                // Only the last row reaches the else branch. For i = 4, right = 9, which is not
                // below 9.
                if (right < categoryCodes.size) {
                    val labelRight = row.findViewById<TextView>(R.id.kuchikomi_label_right)
                    labelRight?.text = categoryCodes.keys.elementAtOrNull(right) ?: ""
                    // The right column matches by exact label only; the room-satisfaction alias
                    // above applies to the left column. With no match, the right score view is
                    // left as it was.
                    urls.firstOrNull { score ->
                        score.host == labelRight?.text
                    }?.let { score ->
                        val scoreRight = row.findViewById<TextView>(R.id.kuchikomi_score_right)
                        scoreRight?.text = if (score.query != "0" && score.query != "0.0" && score.query != "0.00" &&
                            StringUtils.toDoubleOrDefault(score.query, 0.0).toString() != "0.0"
                        ) {
                            StringUtils.toDoubleOrDefault(score.query, 0.0).toString()
                        } else "-"
                    }
                } else {
                    // Blanks the unused right score cell of the last row.
                    val scoreRight = row.findViewById<TextView>(R.id.kuchikomi_score_right)
                    scoreRight?.text = ""
                }
            }

            // The touch area and the bottom button both open the review list, but each logs a
            // different label first (bottom vs morecmnt).
            if (hasComments) {
                button?.visibility = View.VISIBLE
                txComment?.setOnClickListener {
                    onBottomTap(
                        activity, pageScreen, estateKindType, estateName, estateId, aggregationCode,
                        shopIdList, cpIdList, propertyId, crossId, xid, bid, sysCd, rentAdId, valueCallback2
                    )
                }
                button?.setOnClickListener {
                    onMoreCommentTap(
                        activity, pageScreen, estateKindType, estateName, estateId, aggregationCode,
                        shopIdList, cpIdList, propertyId, crossId, xid, bid, sysCd, rentAdId, valueCallback2
                    )
                }
            } else {
                middleView.findViewById<ImageView>(R.id.kuchikomi_image)
                    .setColorFilter(activity.getColor(R.color.kuchikomi_comment_disable_icon_color))
                totalCommentCount?.setTextColor(ContextCompat.getColor(activity, R.color.kuchikomi_comment_disable_text_color))
            }
            // Checks once, after the next layout, whether any category label or score got
            // ellipsized. If so, it shrinks the whole table.
            middleView.viewTreeObserver.addOnGlobalLayoutListener(
                ScoreEllipsisListener(
                    middleView,
                    activity,
                    totalRatingCount,
                    totalCommentCountBottom
                )
            )

            // Picks the first two entries, in catalog order, that have a positive score in phone
            // and at least 20 characters in zip. bindComment relies on that length when it cuts
            // the text.
            val pickedComments = catalog.entries.filter {
                StringUtils.toDoubleOrDefault(it.phone, 0.0) > 0.0 && it.zip.length >= 20
            }.take(2)
            // Comments are shown only as a pair. If a single entry qualifies, neither comment view
            // is bound and both keep their layout visibility.
            val hasTwoComments = pickedComments.size == 2
            if (hasTwoComments) {
                val firstComment = pickedComments.first()
                val firstCommentView = middleView.findViewById<RelativeLayout>(R.id.kuchikomi_first_comment)
                bindComment(activity, firstComment, firstCommentView)
                firstCommentView.setOnClickListener {
                    onFirstCommentTap(
                        activity, pageScreen, estateKindType, estateName, estateId, aggregationCode,
                        shopIdList, cpIdList, propertyId, crossId, xid, bid, sysCd, rentAdId, valueCallback2
                    )
                }
                val secondComment = pickedComments.last()
                val secondCommentView = middleView.findViewById<RelativeLayout>(R.id.kuchikomi_second_comment)
                bindComment(activity, secondComment, secondCommentView)
                secondCommentView.setOnClickListener {
                    onSecondCommentTap(
                        activity, pageScreen, estateKindType, estateName, estateId, aggregationCode,
                        shopIdList, cpIdList, propertyId, crossId, xid, bid, sysCd, rentAdId, valueCallback2
                    )
                }
            }

            // The note view is tied to the pair as well: it is visible only when two comments are
            // shown.
            middleView.findViewById<View>(R.id.kuchikomi_note_view)?.visibility = viewHelper.visibilityFor(hasTwoComments)
            if (null != propertySummary) {
                // The flag is "1" if any picked entry is valid, even when only one entry was
                // picked and no comments are displayed.
                propertySummary.newCommentFlag = if (pickedComments.any { it.isValid }) "1" else "0"
            }

            // These log entries mirror the tappable areas: bottom and morecmnt when comments
            // exist, plus one partcmnt entry per shown comment.
            if (hasComments) {
                viewLogParams.add("review", "bottom", "0")
                if (hasTwoComments) {
                    viewLogParams.add("review", "partcmnt", "1")
                    viewLogParams.add("review", "partcmnt", "2")
                }
                viewLogParams.add("review", "morecmnt", "0")
            }

            // With isViewIntroduce, the review list opens right away, with showAll left false,
            // before the page-view callback runs.
            if (hasComments && isViewIntroduce) {
                launchReviewList(
                    activity, estateKindType.type, estateName, estateId, aggregationCode,
                    shopIdList, cpIdList, propertyId, crossId, xid, bid,
                    sysCd, rentAdId, valueCallback2
                )
            }
            callbackPutPageView.invoke()
        }

        /**
         * Scrolls by the note's on-screen Y minus relativeHeightFactor, which puts the note that
         * many pixels below the screen top. For example, a note at y = 900 with factor 200 scrolls
         * down 700; a note above that line gives a negative distance and scrolls up.
         */
        fun preScrollNote(
            scrollView: ScrollView, noteView: View, relativeHeightFactor: Int,
        ) {
            val location = IntArray(2)
            noteView.getLocationOnScreen(location)
            val locationOnScreenY = location.lastOrNull()
            val noteScreenY = locationOnScreenY ?: 0
            val scrollDistance = noteScreenY - relativeHeightFactor

            scrollView.smoothScrollBy(0, scrollDistance)
        }

        /**
         * Every review-list entry point ends here. Rental mode is chosen by comparing estateKind
         * with EstateCategory.RENTAL.type. All other arguments are passed to KuchikomiFragment in
         * this order, and the fragment then replaces the current one through FragmentNavigator.
         */
        private fun launchReviewList(
            activity: TopActivity,
            estateKind: String,
            estateName: String,
            estateId: String,
            aggregationCode: String = "",
            shopIdList: List<String>,
            cpIdList: List<String>,
            propertyId: String,
            crossId: String,
            xid: String,
            bid: String,
            contentType: ContentType? = null,
            rentAdId: String = "",
            callback: BaseFragmentListener? = null,
            showAll: Boolean = false
        ) {
            val isRental = estateKind == EstateCategory.RENTAL.type

            val kuchikomiFragment = KuchikomiFragment(
                isRental,
                estateKind,
                estateName,
                estateId,
                aggregationCode,
                shopIdList,
                cpIdList,
                propertyId,
                crossId,
                xid,
                bid,
                contentType,
                rentAdId,
                callback,
                showAll
            )
            FragmentNavigator.replaceFragment(activity, kuchikomiFragment, null, true)
        }

        /**
         * Resizes the block's icon to 20 and each of the five stars to 15, converted by
         * toPixels. Views missing from nave are skipped.
         */
        private fun bindStars(page: Context?, nave: View?) {
            if (page == null || nave == null) return
            listOf(
                R.id.kuchikomi_image to 20,
                R.id.kuchikomi_star_1 to 15,
                R.id.kuchikomi_star_2 to 15,
                R.id.kuchikomi_star_3 to 15,
                R.id.kuchikomi_star_4 to 15,
                R.id.kuchikomi_star_5 to 15,
            ).forEach { pair ->
                nave.findViewById<ImageView>(pair.first)?.let { view ->
                    view.setSquareSize(toPixels(pair.second))
                }
            }
        }

        /**
         * Watches the top comment-count label. On any layout pass where it spans more than one
         * line, it shrinks the top block's stars, average score and label, then removes itself.
         * Every pass also posts a removal 2000 ms later, so the check only covers layouts in
         * roughly the first two seconds after registration.
         */
        private class TitleEllipsisListener(
            private val textView: TextView,
            private val activity: TopActivity,
            private val topView: View,
            private val averageScore: TextView?
        ) : ViewTreeObserver.OnGlobalLayoutListener {

            private fun removeListener(textView: TextView, listener: TitleEllipsisListener) {
                textView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }

            override fun onGlobalLayout() {
                // lineCount is read after layout, so wrapping caused by the formatted count is
                // seen here.
                if (textView.lineCount > 1) {
                    bindStars(activity, topView)
                    averageScore?.textSize = toPixels(5.0f)
                    textView.textSize = toPixels(4.0f)
                    textView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        removeListener(textView, this@TitleEllipsisListener)
                    }, 2000L
                )
            }
        }

        /**
         * Runs on the first global layout of the middle block only: it removes itself at the end
         * whether or not it changed anything.
         */
        private class ScoreEllipsisListener(
            private val tableView: View,
            private val activity: TopActivity?,
            private val totalRating: TextView?,
            private val textCommentBottomView: TextView?,
        ) : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val isEllipsized = commentViewIds.any { rowId ->
                    val commentRow = tableView.findViewById<View>(rowId)
                    val labelLeft = commentRow.findViewById<TextView>(R.id.kuchikomi_label_left)
                    val scoreLeft = commentRow.findViewById<TextView>(R.id.kuchikomi_score_left)
                    val labelRight = commentRow.findViewById<TextView>(R.id.kuchikomi_label_right)
                    val scoreRight = commentRow.findViewById<TextView>(R.id.kuchikomi_score_right)
                    // Checks the last line of each view. A view that has not been laid out has no
                    // layout and counts as 0 ellipsized characters.
                    val labelLeftEllipsisCount = labelLeft?.layout?.getEllipsisCount(labelLeft.lineCount - 1) ?: 0
                    val scoreLeftEllipsisCount = scoreLeft?.layout?.getEllipsisCount(scoreLeft.lineCount - 1) ?: 0
                    val labelRightEllipsisCount = labelRight?.layout?.getEllipsisCount(labelRight.lineCount - 1) ?: 0
                    val scoreRightEllipsisCount = scoreRight?.layout?.getEllipsisCount(scoreRight.lineCount - 1) ?: 0
                    labelLeftEllipsisCount > 0 || scoreLeftEllipsisCount > 0 || labelRightEllipsisCount > 0 || scoreRightEllipsisCount > 0
                }
                if (isEllipsized) {
                    // The margin values are raw pixels, not converted by toPixels. The cast
                    // assumes the parent gives the block margin-capable layout params.
                    val layoutParams = tableView.layoutParams as ViewGroup.MarginLayoutParams
                    layoutParams.setMargins(10, 10, 10, 10)
                    tableView.layoutParams = layoutParams

                    // Uses the same star and icon sizes as the top block's shrink, so both blocks
                    // look alike once shrunk.
                    bindStars(activity, tableView)

                    totalRating?.textSize = toPixels(5.0F)
                    textCommentBottomView?.textSize = toPixels(4.0F)
                    // One converted size is applied to every label and score in all five rows, so
                    // the table stays uniform.
                    val textSize = toPixels(4.0F)
                    commentViewIds.forEach {
                        val commentRow = tableView.findViewById<View>(it)
                        commentRow.findViewById<TextView>(R.id.kuchikomi_label_left)?.textSize = textSize
                        commentRow.findViewById<TextView>(R.id.kuchikomi_score_left)?.textSize = textSize
                        commentRow.findViewById<TextView>(R.id.kuchikomi_label_right)?.textSize = textSize
                        commentRow.findViewById<TextView>(R.id.kuchikomi_score_right)?.textSize = textSize
                    }
                }
                tableView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        }

        /**
         * Logs partcmnt "1" and opens the list with showAll set, unlike the top, bottom and
         * more-comments taps, which leave it false.
         */
        private fun onFirstCommentTap(
            activity: TopActivity,
            pageScreen: PageScreen?,
            estateKindType: EstateCategory,
            estateName: String,
            estateId: String,
            aggregationCode: String,
            shopIdList: List<String>,
            cpIdList: List<String>,
            propertyId: String,
            crossId: String,
            xid: String,
            bid: String,
            contentType: ContentType?,
            rentAdId: String,
            callback: BaseFragmentListener?,
        ) {
            ReviewPageViewLogs.sendLog(activity, pageScreen, "review", "partcmnt", "1", estateKindType.type)
            launchReviewList(
                activity, estateKindType.type, estateName, estateId, aggregationCode, shopIdList, cpIdList,
                propertyId, crossId, xid, bid, contentType, rentAdId, callback, showAll = true
            )
        }

        /**
         * Same as onFirstCommentTap except for the logged value "2".
         */
        private fun onSecondCommentTap(
            activity: TopActivity,
            pageScreen: PageScreen?,
            estateKindType: EstateCategory,
            estateName: String,
            estateId: String,
            aggregationCode: String,
            shopIdList: List<String>,
            cpIdList: List<String>,
            propertyId: String,
            crossId: String,
            xid: String,
            bid: String,
            contentType: ContentType?,
            rentAdId: String,
            callback: BaseFragmentListener?,
        ) {
            ReviewPageViewLogs.sendLog(activity, pageScreen, "review", "partcmnt", "2", estateKindType.type)
            launchReviewList(
                activity, estateKindType.type, estateName, estateId, aggregationCode, shopIdList, cpIdList,
                propertyId, crossId, xid, bid, contentType, rentAdId, callback, showAll = true
            )
        }

        /**
         * Takes propertyId third, unlike the other tap handlers, where it comes after cpIdList.
         * Arguments are positional and mostly Strings, so a swapped call still compiles. It also
         * logs propertyId rather than "0".
         */
        private fun onTopTap(
            activity: TopActivity,
            pageScreen: PageScreen?,
            propertyId: String,
            estateKindType: EstateCategory,
            estateName: String,
            estateId: String,
            aggregationCode: String,
            shopIdList: List<String>,
            cpIdList: List<String>,
            crossId: String,
            xid: String,
            bid: String,
            contentType: ContentType?,
            rentAdId: String,
            callback: BaseFragmentListener?,
        ) {
            ReviewPageViewLogs.sendLog(activity, pageScreen, "review", "top", propertyId, estateKindType.type)
            launchReviewList(
                activity, estateKindType.type, estateName, estateId, aggregationCode, shopIdList, cpIdList,
                propertyId, crossId, xid, bid, contentType, rentAdId, callback
            )
        }

        /**
         * Reached from the comment-count touch area of the middle block; it logs bottom/"0" before
         * opening the list.
         */
        private fun onBottomTap(
            activity: TopActivity,
            pageScreen: PageScreen?,
            estateKindType: EstateCategory,
            estateName: String,
            estateId: String,
            aggregationCode: String,
            shopIdList: List<String>,
            cpIdList: List<String>,
            propertyId: String,
            crossId: String,
            xid: String,
            bid: String,
            contentType: ContentType?,
            rentAdId: String,
            callback: BaseFragmentListener?,
        ) {
            ReviewPageViewLogs.sendLog(activity, pageScreen, "review", "bottom", "0", estateKindType.type)
            launchReviewList(
                activity, estateKindType.type, estateName, estateId, aggregationCode, shopIdList, cpIdList,
                propertyId, crossId, xid, bid, contentType, rentAdId, callback
            )
        }

        /**
         * Reached from the read-more button; it logs morecmnt/"0" before opening the list.
         */
        private fun onMoreCommentTap(
            activity: TopActivity,
            pageScreen: PageScreen?,
            estateKindType: EstateCategory,
            estateName: String,
            estateId: String,
            aggregationCode: String,
            shopIdList: List<String>,
            cpIdList: List<String>,
            propertyId: String,
            crossId: String,
            xid: String,
            bid: String,
            contentType: ContentType?,
            rentAdId: String,
            callback: BaseFragmentListener?,
        ) {
            ReviewPageViewLogs.sendLog(activity, pageScreen, "review", "morecmnt", "0", estateKindType.type)
            launchReviewList(
                activity, estateKindType.type, estateName, estateId, aggregationCode, shopIdList, cpIdList,
                propertyId, crossId, xid, bid, contentType, rentAdId, callback
            )
        }

        /**
         * Fills one comment card: title from name, stars and score from phone, and a shortened
         * body from zip. It returns early if the card view is absent.
         */
        private fun bindComment(context: Context, comment: SearchQueryBuilder, view: View?) {
            if (view == null) return
            view.visibility = View.VISIBLE
            val title = view.findViewById<TextView>(R.id.kuchikomi_comment_title)
            title?.text = comment.name
            val viewHelper = SearchViewHelper
            viewHelper.showReviewStars(context, comment.phone, view)
            val content = view.findViewById<TextView>(R.id.kuchikomi_comment_content)
            if (content != null) {
                // Callers only pass comments of at least 20 characters
                content.text = comment.zip.substring(0, 18) + "..."
            }
            val score = view.findViewById<TextView>(R.id.kuchikomi_comment_score)
            score?.text = comment.phone
            val newLabel = view.findViewById<TextView>(R.id.kuchikomi_comment_new_label)
            val isNew = comment.isValid && comment.phone.toDouble() > 0.0 && comment.zip.length > 0
            newLabel?.visibility = viewHelper.visibilityFor(isNew)
        }
    }
}
