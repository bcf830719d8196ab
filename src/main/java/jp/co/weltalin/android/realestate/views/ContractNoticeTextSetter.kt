/*
 * Builds the campaign notice as one SpannableStringBuilder and installs it on the TextView.
 * Because the class is a (Bitmap?) -> Unit, it can be handed over as a callback that receives the
 * optional logo. Two "説明ページ" ranges are styled and made clickable: the first with ContractLinkSpan
 * and the second with ContractInfoLinkSpan. Both links use the same URL, chosen by estate type.
 * With a null TextView the call does nothing.
 */
package jp.co.weltalin.android.realestate.views

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.TextAppearanceSpan
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import app.endpoints.EstateType
import app.search4.SearchConditions
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity

/**
 * 成約キャンペーンの注意書きテキストを生成してTextViewに設定する
 */
internal class ContractNoticeTextSetter(
    private val textView: TextView?,
    private val type: EstateType,
    private val activity: TopActivity,
    private val fragment: EstateDetailFragment4
) : (Bitmap?) -> Unit {
    
    override fun invoke(logo: Bitmap?) {
        textView?.apply {
            val builder = SpannableStringBuilder()
            builder.append("※実際に成約される物件価格によって付与の額が変わります。")
            builder.append("詳細は")
            var offset: Int
            // The offset is captured before the link text is appended, so each span covers exactly
            // that text. For example, if the length is 40 before "説明ページ" (5 chars) is appended,
            // the spans cover 40 to 45.
            offset = builder.length
            builder.append("説明ページ")
            // Four estate types append a type-specific suffix to SearchConditions.textL. Every
            // other type falls back to a fixed URL.
            val contractUrl = when(type) {
                EstateType.USED_APARTMENT -> SearchConditions.textL + "um_rpt_apd"
                EstateType.NEW_HOUSE -> SearchConditions.textL + "nh_rpt_apd"
                EstateType.USED_HOUSE -> SearchConditions.textL + "uh_rpt_apd"
                EstateType.LAND -> SearchConditions.textL + "ld_rpt_apd"
                else -> {
                    "https://housing.example/used/agreement/?ult_out=um_rpt_apd"
                }
            }
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the text appended right after the range, such as
            // "をご確認ください", from taking on the style or the link.
            builder.setSpan(TextAppearanceSpan(activity, R.style.contract_campaign_text), offset, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(ContractLinkSpan(fragment, type, contractUrl), offset, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.append("をご確認ください。\n")
            builder.append("※ ")
            if (logo != null) {
                // The image getter ignores the tag's source and returns a drawable built from the
                // logo. When the logo is null, only "※ " precedes the sentence.
                val logoHtml = HtmlCompat.fromHtml("<img>", HtmlCompat.FROM_HTML_MODE_COMPACT, { source -> createImageDrawable(activity, logo, this, source) }, null)
                builder.append(logoHtml)
            }
            builder.append(" が表示されている期間中に資料請求/見学予約を完了する必要があります。また、資料請求/見学予約をした日から90日以内に成約報告、資料請求/見学予約をした日から180日以内に物件のお引渡し・残金決済を行った場合が対象です。物件によっては180日以内に引き渡しが行われない物件もございますのでお客様自身でご確認ください。\n")
            builder.append("※予告なく対象物件でなくなる場合があります。\n")
            builder.append("※今回の資料請求/見学予約の前に、この不動産会社とコンタクトをとっていた場合は、対象外です。\n")
            builder.append("※付与には条件がございます。詳細は")
            offset = builder.length
            builder.append("説明ページ")
            builder.setSpan(TextAppearanceSpan(activity, R.style.contract_campaign_text), offset, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(ContractInfoLinkSpan(fragment, type, contractUrl), offset, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.append("をご覧ください。\n")
            builder.append("※資料請求/見学予約の際には、プレゼント対象の店舗であることをご確認ください。\n")
            builder.append("※PayPayポイントは出金と譲渡はできません。PayPay公式ストアでも利用可能。")
            // ClickableSpan.onClick fires only when a LinkMovementMethod is set. Without it, the
            // two ranges would be styled but would not respond to taps.
            movementMethod = LinkMovementMethod.getInstance()
            text = builder
        }
    }

    companion object {
        private fun createImageDrawable(topActivity: TopActivity, bitmap: Bitmap, textView: TextView, source: String): Drawable {
            val imageView = ImageView(topActivity)
            imageView.setImageBitmap(bitmap)
            val textHeight = textView.height
            // The height is read when the drawable is created, so the bounds follow the TextView's
            // layout at that moment. For example, a height of 40 gives a 200×35 drawable.
            imageView.drawable.setBounds(0, 0, textHeight * 5, textHeight - 5)
            return imageView.drawable
        }
    }
}
