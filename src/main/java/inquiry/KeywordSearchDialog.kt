/*
 * Runs a keyword input dialog. show() fills the field, loads the history list from a "|"-joined
 * file and, when itemListener is set, wires a suggestion list that is rebuilt on every edit. One
 * history list is shared by the history adapter, the clear and search listeners and the text
 * watcher, so the companion's forwardHistoryClick and forwardSearchClick change what the others
 * see. While the user types, requestStations starts a count search per matching keyword and one
 * station search, then redraws through suggestItems as answers arrive, skipping answers for text
 * that has since changed.
 */
package inquiry

import android.app.Dialog
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.ListView
import androidx.fragment.app.Fragment
import app.endpoints.EstateCategory
import app.endpoints.SearchItemType
import app.estate.ui.EstateReportDraft
import app.estate.ui.KeywordHistoryAdapter
import app.estate.ui.KeywordListAdapter
import app.listing.KeywordHistoryListener
import app.listing.ItemSelectListener
import app.listing.PinLoadCallback
import app.listing.ResultCallback3
import app.listing2.Location2
import app.search3.BaseApiServices
import app.search3.ConditionsSearchService
import app.search3.KeywordStationCountApiService
import app.search3.StationSelectSuggestApiService
import app.util2.FileUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria
import jp.co.weltalin.android.realestate.views.widget.EditTextWithOnKeyEventView
import org.json.JSONObject

/**
 * キーワード入力ダイアログ: a text field with the keyword history (keyword_history.txt, "|"
 * joined) and, while typing, the suggestion list. The decided keyword goes to the listener; a
 * picked suggestion goes to itemListener when one is set.
 */
class KeywordSearchDialog(
    private val activity: TopActivity,
    private val fragment: Fragment,
    private val dialog: Dialog,
    private val listener: OnKeywordListener,
) {
    interface OnKeywordListener {
        fun onKeywordDecided(keyword: String?)
    }

    /**
     * Set this before show(): the suggestion list is wired only when this is non-null at that
     * point.
     */
    var itemListener: ItemSelectListener? = null

    /**
     * @param keyword the keyword shown in the field at first
     * @param voiceRequested whether the caller opened the dialog for voice input
     * @param saveHistory whether the decided keyword is added to the history
     */
    fun show(keyword: String?, voiceRequested: Boolean, saveHistory: Boolean) {
        // The layout is inflated without a parent and set as the dialog's whole content, so each
        // call to show() replaces the previous content.
        val view = activity.layoutInflater.inflate(R.layout.keyword_search_dialog, null)
        dialog.setContentView(view)
        val searchField = view.findViewById<EditTextWithOnKeyEventView>(R.id.keyword_search_edit)
        searchField.setText(keyword ?: "")
        searchField.setSelection(searchField.text?.length ?: 0)
        // This is a mutable copy, and this one list is handed to the adapter, to both click
        // listeners and to the watcher below.
        val history = ArrayList(loadHistory())
        val container = view.findViewById<LinearLayout>(R.id.keyword_history_container)
        val historyList = view.findViewById<ListView>(R.id.keyword_history_list)
        val historyAdapter = KeywordHistoryAdapter(activity, history, searchField, object : KeywordHistoryListener {
            override fun onKeywordSelected() {}
            // When the adapter reports its list cleared, the whole history area is hidden.
            override fun onHistoryCleared() {
                container.visibility = View.GONE
            }
        })
        historyList.adapter = historyAdapter
        container.visibility = if (history.isEmpty()) View.GONE else View.VISIBLE
        val intentManager = activity.applicationContext as IntentManager
        // The clear button's listener gets this dialog, the history list view, the shared history,
        // the field and the container. These are the same values forwardHistoryClick takes before
        // the clicked view.
        view.findViewById<View>(R.id.keyword_history_clear)
            .setOnClickListener(IntentLaunchClickListener(this, intentManager, historyList, history, searchField, container))
        // The opening keyword (empty when null) is what an empty field decides. This listener
        // holds the same values forwardSearchClick takes before the clicked view.
        val searchClick = SearchKeywordClickListener(this, searchField, keyword ?: "", history, saveHistory, view)
        view.findViewById<View>(R.id.keyword_search_button).setOnClickListener(searchClick)
        // The IME search action or an Enter key runs the same path as the search button and
        // consumes the event; other actions are not handled here.
        searchField.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                searchClick.onClick(v)
                true
            } else false
        }

        val suggestList = view.findViewById<ListView>(R.id.keyword_suggest_list)
        itemListener?.let { pick ->
            val onPick = object : ItemSelectListener {
                override fun onItemSelected(item: Location2) {
                    dialog.dismiss()
                    pick.onItemSelected(item)
                }
            }
            searchField.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // The text is trimmed, so a field holding only spaces counts as empty.
                    val text = s?.toString()?.trim() ?: ""
                    suggestList.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
                    // Empty text shows the history (when there is any) in place of suggestions;
                    // any text hides the history.
                    container.visibility = if (text.isEmpty() && history.isNotEmpty()) View.VISIBLE else View.GONE
                    // A first list appears at once. It has no station section because stations is
                    // null; requestStations redraws it later.
                    suggestList.adapter = KeywordListAdapter(activity, suggestItems(text, history, null), onPick)
                    if (text.isNotEmpty()) requestStations(text, history, suggestList, onPick)
                }
            })
        }
        dialog.show()
    }

    /**
     * The stations whose names contain the text, each with its count for the current kind, and
     * the counts of the text and of the history entries containing it as keyword searches; the
     * list is rebuilt as the counts come in, if the text is still the same.
     */
    private fun requestStations(text: String, history: List<String>, list: ListView, onPick: ItemSelectListener) {
        // If the application's article kind maps to no category, no request is made at all, and
        // the keyword rows keep a count of 0.
        val kind = EstateCategory.findByKindWord((activity.applicationContext as IntentManager).articleKind?.code) ?: return
        val field = dialog.findViewById<EditTextWithOnKeyEventView>(R.id.keyword_search_edit)
        // stations stays null, which means no station section, until the station search answers.
        // keywordCounts fills in per word, and words missing from it show 0.
        var stations: List<Location2>? = null
        val keywordCounts = HashMap<String, Int>()
        fun show() {
            // Redraws are skipped for text the user has since changed. For example, answers for
            // "ab" that arrive after the field reads "abc" are ignored.
            if (field?.text?.toString()?.trim() == text) {
                list.adapter = KeywordListAdapter(activity, suggestItems(text, history, stations, keywordCounts), onPick)
            }
        }
        (listOf(text) + history).filter { it.contains(text) }.distinct().forEach { word ->
            ConditionsSearchService(activity, object : ResultCallback3<MutableMap<String, String>> {
                override fun onSuccess(items: MutableMap<String, String>?, total: Int?, rawJson: JSONObject?) {
                    // The total (0 when null) is stored and the list redrawn inside list.post, on
                    // the list's thread.
                    list.post { keywordCounts[word] = total ?: 0; show() }
                }
                // A failed count is ignored, and that word stays at 0.
                override fun onError(result: OkHttpCommonManager.Result?) {}
            }).requestSearch(ArrayList(), ArrayList(), ArrayList(), OtherCriteria(), ArrayList(), word, false, HashMap())
        }
        StationSelectSuggestApiService(activity).apply {
            setListener(object : PinLoadCallback {
                override fun onLoaded(source: BaseApiServices, reports: List<EstateReportDraft>?) {
                    // Each report becomes a station row tagged with the typed text, with its title
                    // as second and its label as third. A null answer gives an empty list, which
                    // suggestItems turns into a placeholder row.
                    stations = reports.orEmpty().map {
                        Location2().apply {
                            model = SearchItemType.ITEM_STATION
                            typedText = text
                            second = it.title ?: ""
                            third = it.label ?: ""
                        }
                    }
                    // The list is drawn once with the stations before any station count exists.
                    show()
                    // Then one count request goes out per station, keyed by its second value. Each
                    // answer sets count on the same object held in stations and redraws.
                    stations?.forEach { station ->
                        KeywordStationCountApiService(activity, kind) { count ->
                            station.count = count
                            show()
                        }.load(station.second)
                    }
                }
            })
        }.searchStations(text)
    }

    /**
     * Dismisses the dialog only if it is showing.
     */
    fun release() {
        if (dialog.isShowing) dialog.dismiss()
    }

    private fun loadHistory(): List<String> {
        // Any exception while reading is treated as having no history.
        val text = try {
            FileUtils.readFileText(activity, HISTORY_FILE)
        } catch (e: Exception) {
            null
        }
        // Empty segments are dropped, so "a||b|" gives [a, b].
        return if (text.isNullOrEmpty()) emptyList() else text.split("|").filter { it.isNotEmpty() }
    }

    companion object {
        private const val HISTORY_FILE = "keyword_history.txt"

        /** A free keyword as the suggestion model KeywordSearchListener reads. */
        @JvmStatic
        fun keywordItem(keyword: String?): Location2 = Location2().apply {
            model = SearchItemType.ITEM_KEYWORD
            typedText = keyword ?: ""
        }

        /**
         * The stations found for the text (a "no station" row when none; no section before the
         * answer), then the text as a keyword and the history entries that contain it, each with its count.
         */
        internal fun suggestItems(text: String, history: List<String>, stations: List<Location2>?, keywordCounts: Map<String, Int> = emptyMap()): MutableList<Location2> {
            val items = mutableListOf<Location2>()
            // Empty text gives no rows at all, not even the keyword title.
            if (text.isEmpty()) return items
            // Null stations (not yet answered) leave out the station section. An empty answer
            // keeps the section title and adds one active placeholder row holding the text.
            if (stations != null) {
                items.add(Location2().apply { model = SearchItemType.TITLE_STATION })
                items.addAll(stations.ifEmpty {
                    listOf(Location2().apply { model = SearchItemType.ITEM_STATION; typedText = text; active = true })
                })
            }
            items.add(Location2().apply { model = SearchItemType.TITLE_KEYWORD })
            items.add(keywordItem(text).apply { count = keywordCounts[text] ?: 0 })
            // The exact text is skipped here because it was added above. For example, text "ab"
            // with history ["abc", "ab", "x"] and null stations gives TITLE_KEYWORD, "ab", "abc".
            history.filter { it != text && it.contains(text) }.forEach { items.add(keywordItem(it).apply { count = keywordCounts[it] ?: 0 }) }
            return items
        }

        /** 履歴をすべて削除: the file and the list are emptied and the history area hidden. */
        @JvmStatic
        fun forwardHistoryClick(
            presenter: KeywordSearchDialog, intentManager: IntentManager, listView: View,
            items: ArrayList<*>, searchField: EditTextWithOnKeyEventView, container: LinearLayout, clicked: View,
        ) {
            // The file is deleted, and the in-memory list is cleared as well, since the search
            // listener and the watcher hold the same list.
            FileUtils.deleteFile(HISTORY_FILE, presenter.activity)
            items.clear()
            ((listView as? ListView)?.adapter as? KeywordHistoryAdapter)?.let {
                // The adapter's own list is replaced too, and the view is told to redraw.
                it.items = emptyList()
                it.notifyDataSetChanged()
            }
            container.visibility = View.GONE
            // Focus returns to the field so typing can continue.
            searchField.requestFocus()
        }

        /**
         * 検索: an empty field gives the keyword the dialog opened with. The keyword is put first in
         * the history when saving is on.
         */
        @JvmStatic
        fun forwardSearchClick(
            presenter: KeywordSearchDialog, searchField: EditTextWithOnKeyEventView, keyword: String,
            history: ArrayList<String>, saveHistory: Boolean, root: View, clicked: View,
        ) {
            // For example, a dialog opened with "abc" whose field is left as spaces decides "abc".
            val text = searchField.text?.toString()?.trim().orEmpty().ifEmpty { keyword }
            // An empty result is still passed to the listener but is not saved.
            if (saveHistory && text.isNotEmpty()) {
                // Removing first keeps one entry per keyword. For example, history ["x", "abc"]
                // deciding "abc" becomes ["abc", "x"], written as "abc|x".
                history.remove(text)
                history.add(0, text)
                FileUtils.writeTextFile(presenter.activity, HISTORY_FILE, TextUtils.join("|", history))
            }
            // The dialog is dismissed before the listener runs.
            presenter.dialog.dismiss()
            presenter.listener.onKeywordDecided(text)
        }
    }
}
