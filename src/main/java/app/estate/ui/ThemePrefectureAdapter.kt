/*
 * Shows theme cards on the top screen, each with an image and a title, and turns a tap into an
 * area search. A tap logs an analytics event, then fills the tapped theme's condition with the
 * intent's article kind and prefecture, the area search kind and a sort order. It hands that
 * condition to ConditionJsonParser.applyConditions and then replaces the current fragment with a
 * search result list. Whether titles get the resource text size is decided once, when the adapter
 * is built.
 */
package app.estate.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.endpoints.PageScreen
import app.endpoints.SearchKindType
import app.extensions.ResourceUtils
import app.listing2.ThemeValueObject
import app.util2.AnalyticsLogger
import app.util2.DeviceEnvironment
import app.util2.FragmentNavigator
import app.util2.ConditionJsonParser
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.entity.ArticleKind
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import jp.co.weltalin.android.realestate.managers.entity.SearchKind
import jp.co.weltalin.android.realestate.views.EstateListFragment

class ThemePrefectureAdapter(
    val context: TopActivity,
    val intent: IntentManager,
    val listThemeValueObject: List<ThemeValueObject>,
    val sortLastSearch: String?
) : RecyclerView.Adapter<ThemePrefectureAdapter.ThemeViewHolder>() {

    /**
     * Read once per adapter, so every row is bound with the same value.
     */
    private val compactMode = DeviceEnvironment.isWebViewAvailable()

    override fun getItemCount() = listThemeValueObject.size

    override fun onBindViewHolder(holder: ThemeViewHolder, position: Int) {
        val themeData = listThemeValueObject.getOrNull(position) ?: return
        holder.bind(themeData, compactMode)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThemeViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.layout_item_theme_prefecture_top, parent, false
        )
        return ThemeViewHolder(itemView)
    }

    inner class ThemeViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        init {
            // The listener is attached once per holder and looks up the item at tap time through
            // adapterPosition, so a recycled holder acts on the theme it now shows.
            itemView.setOnClickListener { onItemClick(this@ThemePrefectureAdapter, this, it) }
        }

        private val titleText = view.findViewById<TextView>(R.id.text_view_title_theme)
        private val imageView = view.findViewById<ImageView>(R.id.image_view_theme)

        private fun onItemClick(
            adapter: ThemePrefectureAdapter, holder: ThemeViewHolder, view: View?
        ) {
            AnalyticsLogger.sendScreenLog(
                adapter.context,
                PageScreen.SEARCH_STYLE,
                "select",
                "prstcond",
                holder.adapterPosition.toString(),
                adapter.intent.articleKind?.code
            )

            // getOrNull ends the tap when the holder has no position (-1) or the list has no such
            // index.
            val themeData = adapter.listThemeValueObject.getOrNull(holder.adapterPosition) ?: return

            val searchCondition = themeData.condition
            // A missing article kind or prefecture is replaced by a new default object instead of
            // being left null.
            searchCondition.articleKind = adapter.intent.articleKind ?: ArticleKind()
            searchCondition.prefecture = adapter.intent.prefecture ?: Prefecture()
            searchCondition.searchKind = SearchKind().apply {
                code = SearchKindType.SEARCH_AREA.code
            }
            // Fall back to the default sort order when no previous sort is known
            searchCondition.sortOrder = when {
                // A null, empty or whitespace-only value gives "0"; a value such as "3" is kept as
                // it is.
                adapter.sortLastSearch.isNullOrBlank() -> "0"
                else -> adapter.sortLastSearch
            }

            // The conditions are applied before the list fragment is created and shown.
            ConditionJsonParser.applyConditions(searchCondition, adapter.context)

            FragmentNavigator.replaceFragment(
                adapter.context, EstateListFragment.createSearchList(true), null, true
            )
        }

        fun bind(themeValueObject: ThemeValueObject, boolean: Boolean) {
            imageView.setImageResource(themeValueObject.imageResource)
            titleText.text = themeValueObject.title

            // The text size is only ever set here and never reset; because compactMode is the same
            // for every row, no recycled row carries a size that does not belong to it.
            if (boolean) {
                titleText.textSize = ResourceUtils.getIntegerAsFloat(
                    context, R.integer.theme_title_text_size
                )
            }
        }
    }
}
