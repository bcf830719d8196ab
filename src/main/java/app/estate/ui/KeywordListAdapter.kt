/*
 * Feeds a keyword suggestion list, turning each Location2 into either a section header row or a
 * result row chosen by its model type. Result rows show the user's typed words, split on spaces,
 * either as a quoted no-match message or highlighted inside the matched name through HTML font
 * tags built by highlightKeywords and mergeOverlapping. Tapping a city, property-name or keyword
 * row reports the item to the ItemSelectListener at once. Tapping a station row first runs a local
 * suggest search, and StationSelectCallback reports the item only when that search answers, after
 * trying to fill in its point.
 */
package app.estate.ui

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.text.HtmlCompat
import app.camera.MarkerHelper
import app.endpoints.SearchItemType
import app.listing.ItemSelectListener
import app.listing.SuggestListener
import app.listing2.Counters
import app.listing2.Location2
import app.search3.LocalSuggestApiService
import app.util2.ConditionJsonParser
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.IntentManager

class KeywordListAdapter(
    private val context: Context,
    private var items: MutableList<Location2>,
    private val listener: ItemSelectListener
) : BaseAdapter() {

    private val inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Hex color without the leading '#', which each font tag adds in front of it; used for every
     * highlighted keyword in this adapter.
     */
    private val highlightColor = "4EA06B"
    private val itemCache = HashMap<String, Location2>()
    private var lastQuery = ""

    /**
     * Orders spans by start, largest first, so highlightKeywords inserts tags from the end of the
     * string backwards and the offsets of spans not yet handled stay valid.
     */
    class DescendingStartComparator : Comparator<Counters> {
        override fun compare(lhs: Counters, rhs: Counters): Int {
            return compareValues(rhs.first, lhs.first)
        }
    }

    /**
     * Joins overlapping or touching spans in one pass and returns new Counters objects, while
     * marking each input it absorbs through flag so it is not picked again. Because the checks use
     * <=, end-exclusive spans that only touch also join: [0,3) with [2,5) gives [0,5), and [0,2)
     * with [2,4) gives [0,4). A span is compared only against the range as it stands when reached,
     * so one pass can leave mergeable spans apart; highlightKeywords repeats the pass until the
     * count stops changing.
     */
    private fun mergeOverlapping(listBefore: MutableList<Counters>): MutableList<Counters> {
        val listAfter = ArrayList<Counters>()
        listBefore.forEach { oCounterS ->
            if (oCounterS.flag) return@forEach
            oCounterS.flag = true
            var iStart: Int = oCounterS.first
            var iEnd: Int = oCounterS.second
            listBefore.forEach { oCounterA ->
                // オーバーラップを検査
                if (oCounterA.flag) return@forEach
                if (iStart <= oCounterA.second &&
                    oCounterA.first <= iStart &&
                    oCounterA.first <= iEnd &&
                    iEnd <= oCounterA.second
                ) {
                    // Aエリア包含
                    iStart = oCounterA.first
                    iEnd = oCounterA.second
                    oCounterA.flag = true
                    return@forEach
                }
                // A starts inside the range, so only the end can grow; maxOf keeps the current end
                // when A also ends inside.
                if (iStart <= oCounterA.first &&
                    oCounterA.first <= iEnd
                ) {
                    // 前部重複
                    oCounterA.flag = true
                    iEnd = maxOf(iEnd, oCounterA.second)
                    return@forEach
                }
                // For a span whose first does not exceed second, this is reached only when A
                // starts before the range, since the check above would have matched otherwise, so
                // taking A.first always widens the start.
                if (iStart <= oCounterA.second && oCounterA.second <= iEnd) {
                    // 後部重複
                    oCounterA.flag = true
                    iStart = oCounterA.first
                    return@forEach
                }
            }// foreach
            val oResultCounter = Counters().apply {
                first = iStart
                second = iEnd
            }
            listAfter.add(oResultCounter)
        }// foreach
        return listAfter
    }

    /**
     * Wraps every occurrence of each non-empty keyword in name with a font tag in highlightColor
     * and returns the HTML string for HtmlCompat.fromHtml. Matching is case-sensitive and
     * overlapping hits count: for name "abab" and keyword "ab", spans [0,2) and [2,4) are found,
     * merged to [0,4), and the whole word gets one tag pair.
     */
    private fun highlightKeywords(lstKeyword: List<String>, name: String): String {
        var listCounter = emptyList<Counters>()
        var resultName = name
        lstKeyword.forEachIndexed { index, keyword ->
            var iPos = 0
            // Skipped because an empty keyword is contained at every position and the search loop
            // below would never end.
            if (TextUtils.isEmpty(keyword)) return@forEachIndexed
            do {
                // Searches the remainder from iPos; indexOf gives an offset into that remainder,
                // so it is added to iPos to get a position in name.
                if (resultName.substring(iPos).contains(keyword)) {
                    iPos += resultName.substring(iPos).indexOf(keyword)
                    val start = iPos
                    listCounter = listCounter + Counters().apply {
                        first = start
                        second = start + keyword.length
                    }
                    // Steps one past the match start, not past its end, so overlapping occurrences
                    // are found too.
                    iPos++
                    if (resultName.length <= iPos) {
                        // Clamping keeps substring(iPos) legal; the remainder is then empty,
                        // contains fails for a non-empty keyword and the loop ends.
                        iPos = resultName.length
                    }
                } else break
            } while (true)
        }// foreach

        // First merge pass; the loop below re-merges the output until a pass leaves the span count
        // unchanged, so at least two passes always run.
        val listMerge = mergeOverlapping(listCounter.toMutableList())
        var listBefore: ArrayList<Counters>?
        var iSize: Int = listMerge.size
        var listAfter: ArrayList<Counters> = ArrayList(listMerge)
        do {
            val listAfter2 = mergeOverlapping(listAfter.toMutableList())
            listBefore = ArrayList(listAfter2)
            listAfter = ArrayList(listBefore)
            if (iSize == listBefore.size) break
            iSize = listBefore.size
        } while (true)

        // Spans are wrapped from the last start to the first, and within a span the closing tag
        // goes in before the opening one, since inserting the opening tag first would shift the
        // end offset.
        if (!ConditionJsonParser.isNullOrEmptyList(listBefore))
            for (oCounter: Counters in listBefore.sortedWith(
                DescendingStartComparator()
            )
            ) {
                val builder = StringBuilder(resultName)
                builder.insert(oCounter.second, "</FONT>")
                builder.insert(oCounter.first, "<FONT COLOR=\"#" + highlightColor + "\">")
                resultName = builder.toString()
            }

        return resultName
    }

    /**
     * Handles the local suggest result for a clicked station. It tries to set the station's point
     * from the title of the first entry in the current prefecture, then always reports the selection.
     */
    class StationSelectCallback internal constructor(
        private val adapter: KeywordListAdapter,
        private val item: Location2
    ) : SuggestListener {
        /**
         * Receives the suggest entries for the station name searched on click; a null list leaves
         * the point unset.
         */
        override fun onSuggestions(list: List<LocationEntry>?) {
            var strPref = ""

            // Requires the application object to be an IntentManager, otherwise this cast throws.
            val prefecture = (adapter.context.applicationContext as IntentManager).prefecture
            if (null != prefecture)
                strPref = prefecture.code ?: ""

            // 都道府県が違う場合は除外する
            val locationEntry =
                list?.find { null != it.note && it.note!!.startsWith(strPref, false) }

            // Only the first entry whose note starts with the prefecture code, compared
            // case-sensitively, is used; with no such entry the point is left as it was.
            if (null != locationEntry) {
                val resultEntry: LocationEntry? = locationEntry
                val strEntry = resultEntry?.title
                if (null != strEntry) {
                    // The title is read as comma-separated fields: the first becomes the first
                    // argument of MarkerHelper.parsePoint and the last non-empty one the second.
                    val strSplit = Regex(",").split(strEntry, 0)
                    if (null != strSplit) {
                        // trailing empty entries are dropped
                        val resultList =
                            if (strSplit.isNotEmpty()) {
                                // Walks back to the last non-empty field; after previous() returns
                                // it, nextIndex() is its index, so take keeps everything up to it.
                                // For "y,x,," the walk skips two empty fields, stops at "x" with
                                // nextIndex 1, and take(2) gives [y, x].
                                val iterator: ListIterator<String> = strSplit.listIterator(strSplit.size)
                                var foundText = false
                                while (iterator.hasPrevious()) {
                                    if (iterator.previous().isNotEmpty()) {
                                        foundText = true
                                        break
                                    }
                                }
                                // When every field is empty the list is empty, firstOrNull yields
                                // null and no point is set.
                                if (foundText)
                                    strSplit.take(iterator.nextIndex() + 1)
                                else
                                    emptyList()
                            } else
                                emptyList()
                        val coordinate = resultList?.toTypedArray()
                        if (null != coordinate) {
                            // With a single non-empty field, first and last are the same string,
                            // so it is passed as both arguments.
                            val strCordinateY = coordinate.firstOrNull()
                            if (null != strCordinateY) {
                                val strCordinateX = coordinate.lastOrNull()
                                if (null != strCordinateX)
                                    item.point =
                                        MarkerHelper.parsePoint(strCordinateY, strCordinateX)
                            }
                        }
                    } //null != strSplit
                }// null != entry?.title
            }
            // Runs whether or not a point was found, so the listener always gets the item,
            // possibly without a point.
            adapter.listener.onItemSelected(item)
        }

    }

    /**
     * Inflates a new row on every call and never reuses the passed view, which is returned only
     * when pos has no item. Layout, text and click behaviour all follow item.model.
     */
    override fun getView(pos: Int, view: View?, viewGroup: ViewGroup): View? {

        val item = getItem(pos) ?: return view
        var strKeywords = ""
        var resultView: View?

        when (item.model) {

            // Header rows show a fixed section caption and take no clicks; the other three title
            // cases differ only in the caption.
            SearchItemType.TITLE_STATION -> {
                resultView =
                    inflater.inflate(R.layout.keyword_list_type_title, viewGroup, false)!!
                resultView.setOnClickListener(null)
                val textTitle = resultView.findViewById<TextView>(R.id.list_type_title_text)
                textTitle.text = "駅名の検索結果"
                resultView.setOnClickListener(null)
            }
            SearchItemType.TITLE_CITY -> {
                resultView =
                    inflater.inflate(R.layout.keyword_list_type_title, viewGroup, false)!!
                resultView.setOnClickListener(null)
                val textTitle = resultView.findViewById<TextView>(R.id.list_type_title_text)
                textTitle.text = "市区町村名の検索結果"
                resultView.setOnClickListener(null)
            }
            SearchItemType.TITLE_NAME -> {
                resultView =
                    inflater.inflate(R.layout.keyword_list_type_title, viewGroup, false)!!
                resultView.setOnClickListener(null)
                val textTitle = resultView.findViewById<TextView>(R.id.list_type_title_text)
                textTitle.text = "物件名の検索結果"
                resultView.setOnClickListener(null)
            }
            SearchItemType.TITLE_KEYWORD -> {
                resultView =
                    inflater.inflate(R.layout.keyword_list_type_title, viewGroup, false)!!
                resultView.setOnClickListener(null)
                val textTitle = resultView.findViewById<TextView>(R.id.list_type_title_text)
                textTitle.text = "物件情報の検索結果"
                resultView.setOnClickListener(null)
            }

            // When active is set, the row lists the typed words quoted and highlighted, followed
            // by a no-station message and a zero count, and takes no clicks.
            SearchItemType.ITEM_STATION -> {
                resultView =
                    inflater.inflate(R.layout.keyword_list_type_item, viewGroup, false)!!
                // Splitting on a single space leaves empty strings for repeated spaces, which the
                // loops below and highlightKeywords skip.
                val keywords =
                    item.typedText.split(" ")

                if (item.active) {
                    keywords.forEach {
                        if (!TextUtils.isEmpty(it))
                            strKeywords += "「<FONT COLOR=\"#" + highlightColor + "\">" + it + "</FONT>」"
                    }
                    strKeywords += "を含む駅はありません"
                    val textTitle =
                        resultView.findViewById<TextView>(R.id.list_type_item_name_text)
                    textTitle.text =
                        HtmlCompat.fromHtml(strKeywords, HtmlCompat.FROM_HTML_MODE_COMPACT)

                    val countTitle =
                        resultView.findViewById<TextView>(R.id.list_type_item_count_text)
                    countTitle.text = "0 件"
                    resultView.setOnClickListener(null)

                } else {
                    val textTitle =
                        resultView.findViewById<TextView>(R.id.list_type_item_name_text)
                    // The name shown is item.third, and the station suffix is appended after
                    // highlighting, so it is never matched.
                    strKeywords = highlightKeywords(keywords, item.third)
                    textTitle.text =
                        HtmlCompat.fromHtml(strKeywords + "駅", HtmlCompat.FROM_HTML_MODE_COMPACT)

                    val countFormat =
                        app.util2.StringUtils.Formatter.formatCount(item.count)
                    val countTitle =
                        resultView.findViewById<TextView>(R.id.list_type_item_count_text)
                    countTitle.text = countFormat + " 件"

                    // The query is the station name with the suffix, and selection is reported
                    // later from StationSelectCallback rather than here.
                    resultView.setOnClickListener {
                        LocalSuggestApiService(
                            context,
                            StationSelectCallback(this@KeywordListAdapter, item)
                        ).search(item.third + "駅")
                    }
                }
            }
            // Same no-match handling as stations, but the name shown is item.fifth with no suffix,
            // and a tap reports the item directly.
            SearchItemType.ITEM_CITY -> {
                resultView =
                    inflater.inflate(R.layout.keyword_list_type_item, viewGroup, false)!!
                val keywords =
                    item.typedText.split(" ")

                if (item.active) {
                    keywords.forEach {
                        if (!TextUtils.isEmpty(it)) strKeywords +=
                            "「<FONT COLOR=\"#" + highlightColor + "\">" + it + "</FONT>」"
                    }
                    strKeywords += "を含む市区町村はありません"
                    val textTitle =
                        resultView.findViewById<TextView>(R.id.list_type_item_name_text)
                    textTitle.text =
                        HtmlCompat.fromHtml(strKeywords, HtmlCompat.FROM_HTML_MODE_COMPACT)

                    val countTitle =
                        resultView.findViewById<TextView>(R.id.list_type_item_count_text)
                    countTitle.text = "0 件"
                    resultView.setOnClickListener(null)
                } else {
                    val textTitle =
                        resultView.findViewById<TextView>(R.id.list_type_item_name_text)
                    strKeywords = highlightKeywords(keywords, item.fifth)
                    textTitle.text =
                        HtmlCompat.fromHtml(strKeywords, HtmlCompat.FROM_HTML_MODE_COMPACT)

                    val countFormat =
                        app.util2.StringUtils.Formatter.formatCount(item.count)
                    val countTitle =
                        resultView.findViewById<TextView>(R.id.list_type_item_count_text)
                    countTitle.text = countFormat + " 件"

                    resultView.setOnClickListener { listener.onItemSelected(item) }
                }
            }
            // Property-name rows have no no-match case: they always show the quoted words with the
            // item's count and report the item on tap.
            SearchItemType.ITEM_NAME -> {
                resultView =
                    inflater.inflate(R.layout.keyword_list_type_item, viewGroup, false)!!
                val keywords =
                    item.typedText.split(" ")
                keywords.forEach {
                    if (!TextUtils.isEmpty(it)) strKeywords +=
                        "「<FONT COLOR=\"#" + highlightColor + "\">" + it + "</FONT>」"
                }
                strKeywords += "を含む物件名"
                val textTitle =
                    resultView.findViewById<TextView>(R.id.list_type_item_name_text)
                textTitle.text =
                    HtmlCompat.fromHtml(strKeywords, HtmlCompat.FROM_HTML_MODE_COMPACT)

                val countFormat =
                    app.util2.StringUtils.Formatter.formatCount(item.count)
                val countTitle =
                    resultView.findViewById<TextView>(R.id.list_type_item_count_text)
                countTitle.text = countFormat + " 件"

                resultView.setOnClickListener { listener.onItemSelected(item) }
            }
            // Same as the property-name row, differing only in the trailing phrase.
            SearchItemType.ITEM_KEYWORD -> {
                resultView =
                    inflater.inflate(R.layout.keyword_list_type_item, viewGroup, false)!!
                val keywords =
                    item.typedText.split(" ")
                keywords.forEach {
                    if (!TextUtils.isEmpty(it)) strKeywords +=
                        "「<FONT COLOR=\"#" + highlightColor + "\">" + it + "</FONT>」"
                }
                strKeywords += "を含む物件"
                val textTitle =
                    resultView.findViewById<TextView>(R.id.list_type_item_name_text)
                textTitle.text =
                    HtmlCompat.fromHtml(strKeywords, HtmlCompat.FROM_HTML_MODE_COMPACT)

                val countFormat =
                    app.util2.StringUtils.Formatter.formatCount(item.count)
                val countTitle =
                    resultView.findViewById<TextView>(R.id.list_type_item_count_text)
                countTitle.text = countFormat + " 件"

                resultView.setOnClickListener { listener.onItemSelected(item) }
            }
            else -> {
                // Unknown models get an item row with no text set and no click listener.
                resultView =
                    inflater.inflate(R.layout.keyword_list_type_item, viewGroup, false)!!
            }
        }

        return resultView
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItemId(pos: Int): Long {
        return pos.toLong()
    }

    /**
     * getOrNull turns an out-of-range position into null, which getView answers by returning the
     * passed view.
     */
    override fun getItem(pos: Int): Location2? {
        return items.getOrNull(pos)
    }
}
