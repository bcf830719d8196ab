/*
 * Lists keyword history entries, each wired to the shared search EditText. Tapping an entry
 * replaces the field's text, and the plus icon appends the entry to it. The cross icon asks for
 * confirmation, then rewrites keyword_history.txt as a '|'-separated list without that entry, or
 * deletes the file when nothing remains. After a successful delete, items is replaced with the
 * rewritten list and the list is redrawn.
 */
package app.estate.ui

import android.app.AlertDialog
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import app.listing.KeywordHistoryListener
import app.util2.SearchViewHelper
import app.util2.FileUtils
import app.util2.StringUtils
import java.io.IOException
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.views.widget.IconTextView

class KeywordHistoryAdapter(
    private val context: TopActivity,
    var items: List<String>,
    private val editText: EditText,
    private val listener: KeywordHistoryListener
) : BaseAdapter() {

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(i: Int): Any {
        return items[i]
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {

        // Recycled rows are reused, so every listener below is set again on each bind to act on
        // the current row.
        val view = view ?: (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.keyword_select_list_item, viewGroup, false)

        val itemListView = view.findViewById<TextView>(R.id.ItemListView)
        itemListView.text = items[i]
        itemListView.setOnClickListener {
            editText.setText(itemListView.text)
            // Moves the cursor to the end before the listener is told a keyword was chosen.
            editText.setSelection(editText.text.length)
            listener.onKeywordSelected()
        }

        view.findViewById<View>(R.id.ItemListViewPlus).setOnClickListener {
            val trimmedText = editText.text.toString().trim()
            // With "abc " in the field and entry "x", the result is "abc x ". An empty field gives
            // " x ".
            editText.setText("$trimmedText ${itemListView.text} ")
            editText.setSelection(editText.text.length)
        }

        val delete = view.findViewById<IconTextView>(R.id.keyword_delete_icon)
        delete.setText(
            StringUtils.toIcon(
                context.resources.getString(R.string.icon_cross)
            )
        )
        delete.setOnClickListener {
            val dialog = AlertDialog.Builder(context)
            dialog.setTitle("キーワード履歴「${itemListView.text}」を削除します。よろしいですか？")
            dialog.setPositiveButton("削除") { _, _ ->
                val newHistory = ArrayList<String>()

                // The history file is reread here, not taken from items, so deletion works on the
                // saved contents.
                try {
                    val oldHistory = FileUtils.readFileText(context, "keyword_history.txt")
                    // A null read leaves newHistory empty, which deletes the file and reports the
                    // history as cleared.
                    if (oldHistory != null) {
                        val items2 = oldHistory.split("|")
                        for (singleItem in items2) {
                            // Every entry that StringUtils.matches pairs with the row's text is
                            // dropped, so duplicates all go.
                            if (!StringUtils.matches(singleItem, itemListView.text.toString())) {
                                newHistory.add(singleItem)
                            }
                        }
                    }
                } catch (e: IOException) {
                    // On a read failure, the file and the list stay untouched.
                    SearchViewHelper.showToast(context, "キーワード履歴の削除に失敗しました", Toast.LENGTH_SHORT)
                    return@setPositiveButton
                }
                // An empty result removes the file instead of writing an empty string.
                if (newHistory.isEmpty()) {
                    FileUtils.deleteFile("keyword_history.txt", context)
                    listener.onHistoryCleared()
                } else {
                    FileUtils.writeTextFile(context, "keyword_history.txt", TextUtils.join("|", newHistory))
                }

                SearchViewHelper.showToast(context, "キーワード履歴「${itemListView.text}」を削除しました", Toast.LENGTH_SHORT)
                // The list shown afterwards comes from the rewritten file contents, not from the
                // previous items.
                items = newHistory
                notifyDataSetChanged()
            }
            dialog.setNegativeButton("キャンセル") { _, _ -> }
            val showedDialog = dialog.show()
            context.loginSessionManager.register(showedDialog)
        }
        return view
    }
}
