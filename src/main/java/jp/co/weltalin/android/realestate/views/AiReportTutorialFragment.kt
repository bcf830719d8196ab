/*
 * Builds a tutorial screen whose two text views are assembled from styled spans, two of which act
 * as tappable links. onCreateView inflates and stores the root view, and onViewCreated passes it
 * to setupTutorialText. That method walks the TutorialSegment entries in declaration order and
 * calls appendSegment for each, so the enum order is the on-screen text order. Tapping a link
 * segment logs an analytics event and replaces the current fragment with the bookmark or history
 * tab screen. onStart and onResume adjust the host activity's drawer and hamburger controls.
 */
package jp.co.weltalin.android.realestate.views

import android.content.Context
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
import app.search4.AppConfig
import app.endpoints.EstateType
import app.endpoints.PageScreen
import jp.co.weltalin.android.realestate.R
import app.telvavia.SearchTab
import app.util2.AnalyticsLogger
import app.util2.FragmentNavigator
import app.util2.StringUtils

class AiReportTutorialFragment : TopChildFragment() {

    /**
     * Both link handlers pass page and pageId to AnalyticsLogger.sendScreenLog, so these values
     * are in place before any tap can happen.
     */
    init {
        this.page = PageScreen.AI_REPORT_TUTORIAL
        this.pageId = EstateType.RENTAL.code
    }

    companion object {
        fun create(): AiReportTutorialFragment = AiReportTutorialFragment()
    }

    /**
     * Assigned only in onCreateView; reading it earlier throws
     * UninitializedPropertyAccessException, so onViewCreated depends on onCreateView having run
     * first.
     */
    private lateinit var rootView: View

    private fun setupTutorialText(root: View) {
        // When the fragment is detached, context is null and neither text view is filled.
        val ctx = context ?: return
        root.findViewById<TextView>(R.id.ai_tutorial_note_text).let { tv ->
            val builder = SpannableStringBuilder()
            // Each segment starts where the previous one ended: TEXT1 covers [0, TEXT1.length),
            // and TEXT2 starts at TEXT1.length.
            TutorialSegment.values().forEach { segment ->
                appendSegment(builder, ctx, segment.text, segment.styleId, segment.clickable) {
                    // The handler is built for every segment but is attached only to clickable
                    // ones, so only the two link entries can reach these branches.
                    when (segment) {
                        TutorialSegment.BOOKMARK_TEXT -> onFavoriteListClick()
                        TutorialSegment.HISTORY_TEXT -> onRecentViewClick()
                        else -> {}
                    }
                }
            }

            tv.text = builder
            // Without LinkMovementMethod the TextView does not forward touches to ClickableSpan,
            // so the links would not respond.
            tv.movementMethod = LinkMovementMethod.getInstance()
        }

        // This text has no clickable spans, so no movement method is set here; it is two runs with
        // a bold style followed by a normal style.
        root.findViewById<TextView>(R.id.ai_tutorial_top_text).let { tv ->
            val builder = SpannableStringBuilder()
            StringUtils.appendStyled(
                builder,
                ctx,
                "LINE\u30e4\u30d5\u30fc\u306b\u84c4\u7a4d\u3055\u308c\u305f\u30c7\u30fc\u30bf\u3092AI\u304c\u5b66\u7fd2\u3057",
                R.style.text_color_ai_tutorial_bold_14dp,
            )
            StringUtils.appendStyled(
                builder,
                ctx,
                "\u3001\n\u304a\u90e8\u5c4b\u63a2\u3057\u3092\u3088\u308a\u7c21\u5358\u306b\u884c\u3048\u308b\u3088\u3046\u306b\n\u30a2\u30b7\u30b9\u30c8\u3059\u308b\u30b5\u30fc\u30d3\u30b9\u3067\u3059\u3002",
                R.style.text_color_ai_tutorial_normal_14dp,
            )
            tv.text = builder
        }
    }

    private fun onFavoriteListClick() {
        AnalyticsLogger.sendScreenLog(
            topActivity,
            page,
            "ai_guide",
            "favlist",
            "0",
            pageId,
        )
        FragmentNavigator.replaceFragment(
            topActivity,
            BookmarkTabFragment.create(),
            null,
            true,
        )
    }

    private fun onRecentViewClick() {
        AnalyticsLogger.sendScreenLog(
            topActivity,
            page,
            "ai_guide",
            "pvlist",
            "0",
            pageId,
        )
        // The recent-view tab title is stored under HISTORY_TAG before the replacement.
        // HistoryTabFragment chooses its initial tab from the HISTORY_TAG entry when it creates
        // its view.
        topActivity?.putTabTag(
            AppConfig.HISTORY_TAG,
            SearchTab.RECENT_VIEW.title,
        )
        FragmentNavigator.replaceFragment(
            topActivity,
            HistoryTabFragment.create(),
            null,
            true,
        )
    }

    /**
     * Each entry holds its text, its text-appearance style and whether it is a link. Only
     * HISTORY_TEXT and BOOKMARK_TEXT are clickable, matching the two branches in
     * setupTutorialText. A new clickable entry also needs a branch there, or tapping it does
     * nothing.
     */
    enum class TutorialSegment(
        val text: String,
        @androidx.annotation.StyleRes val styleId: Int,
        val clickable: Boolean = false,
    ) {
        TEXT1(
            "AI\u30a2\u30b7\u30b9\u30c8\u30ec\u30dd\u30fc\u30c8\u306f\u7269\u4ef6\u306e\u8a73\u7d30\u30da\u30fc\u30b8\u3001\n",
            R.style.text_color_ai_tutorial_bold_13dp,
        ),
        TEXT2(
            "\u95b2\u89a7\u5c65\u6b74\u306e",
            R.style.text_color_ai_tutorial_normal_13dp,
        ),
        HISTORY_TEXT(
            "\u6700\u8fd1\u898b\u305f\u7269\u4ef6",
            R.style.text_color_ai_tutorial_link_text_bold_13dp,
            clickable = true,
        ),
        TEXT3(
            "\u3001",
            R.style.text_color_ai_tutorial_normal_13dp,
        ),
        BOOKMARK_TEXT(
            "\u304a\u6c17\u306b\u5165\u308a\u30ea\u30b9\u30c8",
            R.style.text_color_ai_tutorial_link_text_bold_13dp,
            clickable = true,
        ),
        TEXT4(
            "\u304b\u3089\n\u3054\u5229\u7528\u3044\u305f\u3060\u3051\u307e\u3059\u3002\n",
            R.style.text_color_ai_tutorial_normal_13dp,
        ),
        TEXT5(
            "\u307e\u305a\u306f\u3054\u5e0c\u671b\u306e\u6761\u4ef6\u3067\u7269\u4ef6\u3092\u304a\u63a2\u3057\u304f\u3060\u3055\u3044\u3002",
            R.style.text_color_ai_tutorial_bold_13dp,
        ),
    }

    override fun onStart() {
        super.onStart()
        // refreshDrawerState runs even without a host activity; the calls after the null check are
        // skipped when topActivity is null.
        refreshDrawerState()
        val topActivity = this.topActivity ?: return
        topActivity.setupHamburgerClick()
        topActivity.dismissOverlay()
    }

    override fun onResume() {
        super.onResume()
        val topActivity = this.topActivity ?: return
        topActivity.hideHamburger()
        topActivity.navigationDrawer?.closeDrawer()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // rootView is the same object that onCreateView returned, which is also the view
        // parameter.
        setupTutorialText(rootView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToRoot is false because the fragment container adds the returned view itself.
        rootView = inflater.inflate(
            R.layout.fragment_ai_report_tutorial_module,
            container,
            false,
        )
        return rootView
    }

    /**
     * It is an inner class, so each span keeps a reference to the enclosing fragment through the
     * handler it runs.
     */
    inner class LinkClickSpan(
        private val color: Int,
        private val handler: () -> Unit,
    ) : ClickableSpan() {
        override fun onClick(widget: View) {
            handler()
        }

        override fun updateDrawState(ds: TextPaint) {
            // linkColor is set before super because ClickableSpan's default drawing colours the
            // text from ds.linkColor and turns on underlining. The underline is cleared afterwards
            // so it does not appear.
            ds.linkColor = color
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }
    }

    private fun appendSegment(
        builder: SpannableStringBuilder,
        ctx: Context,
        text: String,
        @androidx.annotation.StyleRes styleId: Int,
        clickable: Boolean,
        handler: () -> Unit,
    ) {
        // Each segment gets its own TextAppearanceSpan. With a builder length of 10 and a
        // 5-character text, both spans cover [10, 15).
        val style = TextAppearanceSpan(ctx, styleId)
        val start = builder.length
        builder.append(text)
        val end = builder.length
        // EXCLUSIVE_EXCLUSIVE stops the span from growing over text appended later, so one
        // segment's style does not carry into the next.
        builder.setSpan(style, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (clickable) {
            val linkColor = ctx.getColor(R.color.ai_tutorial_link_text_color)
            builder.setSpan(
                LinkClickSpan(linkColor, handler),
                start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
    }
}
