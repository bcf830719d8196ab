/*
 * Holds the mutable display state for one pin property card: its text fields, optional styled
 * text, marker highlight and selection flags, and the card's click handler.
 */
package app.estate.ui

import android.text.SpannableStringBuilder
import android.view.View

/**
 * pin 物件用レイアウトの状態
 */
class PinCardState {

    var title: String = ""

    var subtitle: String = ""

    var address: String = ""

    var price: String = ""

    var spannableText: SpannableStringBuilder? = null

    /**
     * マーカー点灯状態
     */
    var highlighted: Boolean = false

    /**
     * 詳細カード選択状態
     */
    var selected: Boolean = false

    /**
     * 詳細カード押下処理
     */
    var clickListener: View.OnClickListener? = null
}
