/*
 * Copies the keyword picked in the keyword search into the panel's caption, shows it in the text
 * box, and passes the panel back to the MapConditionDialogFragment that opened the search.
 */
package app.telvavia

import android.text.TextUtils
import android.widget.TextView
import app.listing.KeywordSearchCallback
import app.listing2.ListingPanel
import app.listing2.Location2

/**
 * キーワード選択リスナ
 */
class KeywordSelectListener(
    private val panel: ListingPanel,
    private val textBox: TextView,
    private val keywordDefault: String,
    private val oldMarketReasultSearchConditionDialog: MapConditionDialogFragment
) : KeywordSearchCallback {

    override fun onSelected(keywordSearchListValueObject: Location2) {
        panel.caption = keywordSearchListValueObject.typedText
        // 選択したキーワードをUIに設定
        textBox.text = if (!TextUtils.isEmpty(panel.caption)) panel.caption else keywordDefault
        // 呼び出し元のダイアログにも反映する
        oldMarketReasultSearchConditionDialog.updateKeywordParameters(panel)
        // Runs after the text is set, so the hint color matches whether the default text is shown.
        oldMarketReasultSearchConditionDialog.setKeywordHintColor(textBox, keywordDefault)
    }
}
