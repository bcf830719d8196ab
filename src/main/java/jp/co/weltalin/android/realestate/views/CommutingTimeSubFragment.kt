/*
 * Screen for entering a station name for commute time, with suggestions shown in a list.
 * onCreateView builds everything: it prefills the field from intentManager.commutingTime, wires
 * the delete and mic buttons, and hooks a TextWatcher that sends text to
 * StationSelectSuggestApiService. The API callback rebuilds the shared suggestions list, which the
 * adapter wraps, then notifies the adapter. Tapping a real candidate writes it back into
 * commutingTime and replaces the container with CommutingTimeFragment through the activity's
 * pending fragment manager. A FragmentNavigator lock guards that navigation and is released again
 * in onResume.
 */
package jp.co.weltalin.android.realestate.views

import app.estate.ui.CommutingTimeAdapter
import app.estate.ui.EstateReportDraft
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ListView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.ListFragment
import app.search3.BaseApiServices
import app.search3.StationSelectSuggestApiService
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.views.widget.EditTextWithOnKeyEventView
import app.listing.PinLoadCallback
import app.endpoints.PageScreen
import app.search4.StationIndex
import app.util2.AnalyticsLogger
import app.util2.StringUtils
import app.util2.FragmentNavigator
import app.util2.SearchViewHelper

/**
 * 通勤時間の駅名入力画面.
 */
class CommutingTimeSubFragment : ListFragment(), AdapterView.OnItemClickListener {

    /** 駅名候補. */
    private val suggestions = ArrayList<EstateReportDraft>()

    /** ListView Adapter. */
    private var suggestAdapter: CommutingTimeAdapter? = null

    /** 入力した文字列. */
    private var query = ""

    /**
     * Layout inflated in onCreateView. The permission callback, the list click and onPause all
     * look up the text field or the window token through it.
     */
    private var rootView: View? = null

    /**
     * The application context, cast to IntentManager in onCreateView. It supplies the prefecture
     * and article kind, and the commutingTime record that this screen both reads and writes.
     */
    private var intentManager: IntentManager? = null

    companion object {
        fun newInstance(): CommutingTimeSubFragment {
            return CommutingTimeSubFragment()
        }

        /**
         * Emptying the text also fires the TextWatcher, which resets query and shows the mic
         * button again. The suggestion list is cleared here too.
         */
        private fun clearInput(editText: EditTextWithOnKeyEventView, fragment: CommutingTimeSubFragment, v: View) {
            editText.setText("")
            fragment.suggestions.clear()
            fragment.suggestAdapter?.notifyDataSetChanged()
        }

        /**
         * Sends a mic-tap log, then starts voice search with the station list for the current
         * prefecture. It falls back to code "13" when no prefecture is set.
         */
        private fun startVoiceInput(fragment: CommutingTimeSubFragment, editText: EditTextWithOnKeyEventView, v: View) {
            val activity = fragment.activity as TopActivity

            // 音声検索開始のログを送信する
            AnalyticsLogger.sendScreenLog(
                activity,
                PageScreen.COMMUTING_TIME,
                "voice_ui",
                "mic",
                "0",
                fragment.intentManager?.articleKind?.code
            )

            // 音声検索モジュールを起動
            val prefCode = fragment.intentManager?.prefecture?.code ?: "13"

            val stations = StationIndex.getStations(prefCode)
            SearchViewHelper.startVoiceSearch(activity, editText, stations, fragment)
        }

        /**
         * Consumes only the Enter key, hiding the soft keyboard. Every other key returns false, so
         * normal key handling continues.
         */
        private fun onKeyHideKeyboard(
            activity: FragmentActivity,
            editText: EditTextWithOnKeyEventView,
            v: View,
            keyCode: Int,
            event: KeyEvent
        ): Boolean {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0)
                return true
            }
            return false
        }
    }

    /**
     * When request code 1 is granted, repeats the voice-search launch from startVoiceInput without
     * sending the log. A denial, an empty result or any other code does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            1 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val activity = activity as TopActivity

                    val editText = rootView!!.findViewById<View>(R.id.edittext) as EditTextWithOnKeyEventView

                    val prefCode = intentManager?.prefecture?.code ?: "13"

                    val stations = StationIndex.getStations(prefCode)
                    SearchViewHelper.startVoiceSearch(activity, editText, stations, this)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Releases the FragmentNavigator lock that onListItemClick checks before it navigates
        // away.
        FragmentNavigator.releaseLock()

        val activity = activity as TopActivity

        // メニューアイテムの整理
        activity.resetMenuItems()

        activity.updateTitle(PageScreen.COMMUTING_TIME_SUB, intentManager?.articleKind?.code)

        // リストを選択状態にする
        activity.navigationDrawer?.selectMenuItem(PageScreen.COMMUTING_TIME_SUB)

        // 遷移予約を処理する
        activity.getPendingFragmentManager().flush()

        val pageScreen = PageScreen.COMMUTING_TIME_SUB

        // 画面表示ログを送信する
        AnalyticsLogger.sendPageViewLog(activity, pageScreen, intentManager?.articleKind?.code)
    }

    /**
     * Acts only on rows of view type 1 with a non-empty title. The header and "no result" rows
     * built in the API callback both have an empty title, so tapping them does nothing.
     */
    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        val adapter = l.adapter ?: return

        val viewType = adapter.getItemViewType(position)
        if (viewType == 1) {
            val candidate = adapter.getItem(position) as EstateReportDraft

            if (TextUtils.isEmpty(candidate.title)) {
                return
            }

            val activity = activity as? TopActivity ?: return

            // Navigation goes ahead only when tryLock() returns false; onResume calls releaseLock.
            if (FragmentNavigator.tryLock()) {
                return
            }
            // キーボードを非表示
            val editText = rootView?.findViewById<View>(R.id.edittext)
            if (editText is EditTextWithOnKeyEventView) {
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0)
            }

            // 駅名をIntentManagerにセット
            val commutingTimeIntent = intentManager!!.commutingTime
            commutingTimeIntent?.stName = candidate.label
            commutingTimeIntent?.stCmt = candidate.title
            intentManager!!.commutingTime = commutingTimeIntent

            // Committed through pendingFragmentManager, which holds it until flush() while
            // transactions are deferred.
            val manager = activity.supportFragmentManager
            val transaction = manager.beginTransaction()
            // replace returns the same FragmentTransaction, so fragment names that transaction.
            // Adding it to the back stack lets Back return to this input screen.
            val fragment = transaction.replace(R.id.container, CommutingTimeFragment.forSubCondition())
            manager.executePendingTransactions()
            manager.executePendingTransactions()
            fragment.addToBackStack(null)
            activity.getPendingFragmentManager().commitTransaction(fragment)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returns no view when the fragment has no activity.
        val activity = activity ?: return null

        rootView = inflater.inflate(R.layout.commutingtimesub_main, container, false)

        // Throws ClassCastException if the application object is not an IntentManager.
        intentManager = activity.applicationContext as IntentManager

        val editText = rootView!!.findViewById<View>(R.id.edittext) as EditTextWithOnKeyEventView
        editText.activity = activity

        // 駅名SuggestをIntentManagerから残す
        val stName = intentManager!!.commutingTime?.stName
        // The TextWatcher is attached further down, so prefilling the previous name does not
        // trigger the watcher. The cursor is then moved to the end of that name.
        editText.setText(stName)
        editText.setSelection(editText.text?.length ?: 0)
        editText.setFocusable(true)
        // キーボードを表示
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editText.windowToken, 0)
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.SHOW_IMPLICIT)

        // テキスト消去ボタン
        val textDeleteButton = rootView!!.findViewById<View>(R.id.text_delete)
        textDeleteButton.setOnClickListener { v -> clearInput(editText, this, v) }

        val micButton = rootView!!.findViewById<View>(R.id.input_microphone)
        micButton.setOnClickListener { v -> startVoiceInput(this, editText, v) }

        // The initial button state matches the prefilled text: the delete button for text, the mic
        // for an empty field. After that, the TextWatcher keeps the buttons in step.
        if (TextUtils.isEmpty(editText.text)) {
            textDeleteButton.visibility = View.GONE
            micButton.visibility = View.VISIBLE
        } else {
            textDeleteButton.visibility = View.VISIBLE
            micButton.visibility = View.GONE
        }

        // 候補表示リスト
        suggestAdapter = CommutingTimeAdapter(activity, suggestions)

        // Suggest API
        val apiService = StationSelectSuggestApiService(activity)
        apiService.setListener(object : PinLoadCallback {
            override fun onLoaded(source: BaseApiServices, spots: List<EstateReportDraft>?) {
                // The double negation reduces to isAdded. Results are dropped when the fragment is
                // not added or spots is null.
                if (!isAdded.not() && spots != null) {
                    suggestions.clear()
                    // Each rebuilt list starts with a header row. For example, 3 spots give 4
                    // rows, and 0 spots give the header plus one placeholder row.
                    val header = EstateReportDraft()
                    header.pageIndex = 0
                    header.label = "駅候補"
                    header.title = ""
                    suggestions.add(header)

                    val list = spots.toMutableList()
                    if (list.isEmpty()) {
                        val candidate = EstateReportDraft()
                        candidate.pageIndex = 1
                        candidate.label = "候補がみつかりませんでした。"
                        candidate.title = ""
                        candidate.description = ""
                        list.add(candidate)
                    }
                    suggestions.addAll(list)
                    suggestAdapter?.notifyDataSetChanged()
                }
            }
        })

        // 前回の駅名サジェストを表示
        val stCmtName = intentManager?.commutingTime?.stName
        // Requests suggestions for the previously saved name so the list is not empty on arrival.
        // query is not updated here.
        if (!stCmtName.isNullOrEmpty()) {
            apiService.searchStations(stCmtName, searchMatch = "0")
        }

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence, start: Int, count: Int, after: Int) {
                // 何もしない。
            }

            // Each qualifying change sends a new search. Every callback then replaces the whole
            // list, so the rows shown come from whichever response arrived last.
            override fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {
                val normalized = StringUtils.normalized(sequence.toString())
                // Searches only for non-empty text whose normalized form gives a positive
                // length and differs from the last query. query keeps the raw text,
                // not the normalized one.
                if (sequence.isNotEmpty() && StringUtils.lengthOf(normalized) > 0 &&
                    StringUtils.isSameValue(query, normalized).not()
                ) {
                    query = sequence.toString()
                    apiService.searchStations(query, searchMatch = "0")
                } else if (normalized.isNullOrEmpty()) {
                    suggestions.clear()
                    suggestAdapter?.notifyDataSetChanged()
                }

                // テキスト消去ボタンの表示・非表示
                if (TextUtils.isEmpty(sequence)) {
                    query = ""
                    textDeleteButton.visibility = View.GONE
                    micButton.visibility = View.VISIBLE
                    suggestions.clear()
                    suggestAdapter?.notifyDataSetChanged()
                } else {
                    textDeleteButton.visibility = View.VISIBLE
                    micButton.visibility = View.GONE
                }
            }

            override fun afterTextChanged(editable: Editable) {
                // 何もしない。
            }
        })
        editText.setOnKeyListener { v, keyCode, event -> onKeyHideKeyboard(activity, editText, v, keyCode, event) }

        // リストビューに候補Adapterを適用
        val listView = rootView!!.findViewById<View>(android.R.id.list) as ListView
        // Only this adapter feeds the list. The onItemClick assigned here has an empty body.
        listView.adapter = suggestAdapter
        listView.onItemClickListener = this
        return rootView
    }

    override fun onPause() {
        super.onPause()

        // Hides the soft keyboard on every pause; when there is no context, the step is skipped.
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(rootView!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // 何もしない。
    }
}
