/*
 * Turns estate data and search parameters into display strings for Japanese listings: prices in
 * 億/万 units and ranges, management fees, room-layout summaries, view counts and a name label with
 * a leading icon. formatPrice splits a yen amount into 億 and 万 parts for formatOkuMan, and
 * formatPriceRange builds on formatPrice. describeParam tries specialParamLabel, then the
 * ConditionLabels table, then the option enums for each SearchKey. summarizeEstateLayouts gathers
 * layout labels for summarizeRoomLayout, which keeps summaries near nine characters.
 */
package app.util2

import android.content.Context
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import androidx.core.content.ContextCompat
import app.search4.NoticeTexts
import app.search4.Symbol
import app.endpoints.EstateType
import app.endpoints.LayoutType
import app.estate.ui.PropertyItem
import app.search2.AgeOptions
import app.search2.ConditionLabels
import app.search2.MinStayOptions
import app.search2.PriceOptions
import app.search2.RentLimit
import app.search2.SearchKey
import java.text.DecimalFormat
import jp.co.weltalin.android.realestate.R
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.roundToLong

class EstateFormatter {
  companion object {

    /**
     * Each part uses "0.#", so at most one decimal digit; a zero part is dropped, e.g. oku 2 and
     * man 0 give "2億円", and without needManyen neither 万 nor 円 is added.
     */
    private fun formatOkuMan(oku: Double, man: Double, needManyen: Boolean): String {
      val decimalFormat = DecimalFormat("0.#")
      var str = ""
      if (oku > 0) {
        str = decimalFormat.format(oku) + "億"
      }
      if (man > 0) {
        str += decimalFormat.format(man)
        if (needManyen) {
          str += "万"
        }
      }
      if (needManyen) {
        str += "円"
      }
      return str
    }

    fun formatPrice(price: Long, needManyen: Boolean = true, precision: Int = -1): String {
      var str = ""
      if (price <= 0) {
        return "-"
      }
      // 億 is 10^8 yen and 万 is 10^4 yen: 123456789 gives oku 1 and man 2345.6789, shown as
      // "1億2345.7万円", or "1億2346万円" with precision 0.
      var oku = floor(price / 100000000.0)
      var man = if (precision >= 0) {
        roundToPrecision(((price - oku * 100000000) / 10000.0), precision).toDouble()
      } else {
        ((price - oku * 100000000) / 10000.0)
      }
      // Rounding can lift man to 10000, e.g. 199999999 with precision 0 rounds 9999.9999 up, so it
      // carries into oku and prints "2億円".
      if (man >= 10000) {
        oku += 1
        man -= 10000
      }
      if (man == 0.0 && oku == 0.0) {
        return "-"
      }
      str += formatOkuMan(oku, man, needManyen)
      return str
    }

    /**
     * Scales by 10^precision, rounds, scales back and then rounds again to a whole Long.
     */
    private fun roundToPrecision(number: Double, precision: Int): Long {
      val magnitude = 10.0.pow(precision.toDouble())
      val shifted = round(number * magnitude)
      return (shifted / magnitude).roundToLong()
    }

    /**
     * @return 検索paramに応じて表示する文字列を返す。nullの場合は通常の処理で参照
     * */
    fun specialParamLabel(paramKey: String, valueKey: String, kind: EstateType): String? {
      // Only age with value "1" is special; every other pair returns null so describeParam falls
      // through to the normal lookup.
      return when {
        paramKey == "age" && valueKey == "1" -> {
          if (kind == EstateType.RENTAL) {
            "新築"
          } else {
            "1年以内"
          }
        }
        else -> {
          null
        }
      }
    }

    /**
     * 渡された[paramKey]と[valueKey]が解説から、表示する文字列を返す
     * */
    fun describeParam(paramKey: String, valueKey: String, kind: EstateType): String {
      // 特殊処理
      specialParamLabel(paramKey, valueKey, kind)?.let {
        return it
      }

      // A key absent from ConditionLabels gives "" at once, so the enum branches below run only
      // when the key is known there but the value is not.
      if (ConditionLabels.build().get(paramKey) == null) {
        return ""
      }
      // 通常の処理
      ConditionLabels.build().get(paramKey)?.get(valueKey)?.let {
        return it
      }

      // A key matching no SearchKey value returns "" through the elvis return; no-limit sentinels
      // are shown bare, other bounds get 以上 or 以下.
      return when (SearchKey.values().find { it.value == paramKey } ?: return "") {
        SearchKey.age -> {
          AgeOptions.fromValue(valueKey).toString()
        }
        SearchKey.min_st -> {
          MinStayOptions.fromValue(valueKey).toString()
        }
        SearchKey.p_from -> {
          val price = PriceOptions.lowerFromValue(valueKey)
          val text = price.toString()
          if (price == PriceOptions.yNoLimitLow) text else text + "以上"
        }
        SearchKey.p_to -> {
          val price = PriceOptions.upperFromValue(valueKey)
          val text = price.toString()
          if (price == PriceOptions.yNoLimitUp) text else text + "以下"
        }
        SearchKey.rent_from -> {
          val price = RentLimit.lowerFromValue(valueKey)
          val text = price.toString()
          if (price == RentLimit.yNoLimitLow) text else text + "以上"
        }
        SearchKey.rent_to -> {
          val price = RentLimit.upperFromValue(valueKey)
          val text = price.toString()
          if (price == RentLimit.yNoLimitUp) text else text + "以下"
        }
        else -> ""
      }
    }

    // 【管理費】
    // 1. 管理費なし（ゼロ）の場合は「なし」表記。
    // 2. 開始と終了を用いて範囲表記。
    // ／最小値と最大値が同じ場合は、１つのみ表記
    fun formatManagementCost(monthlyManagementCostFrom: Long, monthlyManagementCostTo: Long): String {
      // Only the upper bound decides "なし": (5000, 5000) gives "5,000円", (3000, 8000) gives
      // "3,000～8,000円", and any To of zero or less gives "なし".
      return if (monthlyManagementCostTo <= 0) {
        "なし"
      } else if (monthlyManagementCostFrom == monthlyManagementCostTo) {
        "${formatThousands(monthlyManagementCostFrom)}円"
      } else {
        "${formatThousands(monthlyManagementCostFrom)}～${formatThousands(monthlyManagementCostTo)}円"
      }
    }

    /**
     * 金額を範囲で表現する
     */
    fun formatPriceRange(priceFrom: Long, priceTo: Long, needManyen: Boolean = true): String {
      val minPrice = if (priceFrom < 0) 0L else priceFrom
      val maxPrice = if (priceTo < 0) 0L else priceTo
      return when {
        minPrice == 0L && maxPrice == 0L -> {
          "-"
        }
        minPrice == 0L || maxPrice == 0L -> {
          // Negatives were clamped to zero, and one side is zero here, so the bitwise or yields
          // the other, e.g. (0, 30000000) gives "3000万円".
          formatPrice(minPrice or maxPrice, needManyen) // Use dominant priceLimit.
        }
        minPrice != maxPrice -> {
          // Units appear once at the end: (20000000, 30000000) gives "2000～3000万円".
          formatPrice(minPrice, false) + "～" + formatPrice(maxPrice, needManyen)
        }
        else -> {
          formatPrice(minPrice, needManyen)
        }
      }
    }

    fun buildNewEstateLabel(context: Context, estateName: String?): SpannableStringBuilder {
      // Without the drawable an empty builder is returned, so the name is not shown either.
      val drawable = ContextCompat.getDrawable(context, R.drawable.icon_new_pin) ?: return SpannableStringBuilder()
      val prefix = "[Icon]" + ((Symbol.HALF_WIDTH_SPACE.value)) + estateName
      val spannableStringBuilder = SpannableStringBuilder(prefix)
      // The icon is drawn at 80% of its intrinsic size; API 29 and later center it, where
      // DynamicDrawableSpan.ALIGN_CENTER exists, and older versions align it to the baseline.
      drawable.setBounds(0, 0, drawable.intrinsicWidth * 80 / 100, drawable.intrinsicHeight * 80 / 100)
      // 先頭の「[Icon]」6文字をアイコン画像に置き換える
      spannableStringBuilder.setSpan(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ImageSpan(
          drawable,
          DynamicDrawableSpan.ALIGN_CENTER
      ) else ImageSpan(
          drawable,
          DynamicDrawableSpan.ALIGN_BASELINE
      ), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
      return spannableStringBuilder
    }

    /**
     * 数値をカンマ区切りで表示する。区切り文字は既定のロケールに依存する
     */
    fun formatThousands(number: Long): String {
      // E.g. 1234567 gives "1,234,567" where the default locale groups with commas.
      return String.format("%,d", number)
    }

    /**
     * 間取り要約を表示する
     * 9文字を上限とし、バレットで区切りあとに「など」。
     * 9文字目で途切れてしまう場合は省略記号表記。
     * 先頭の項目が + 記号で終わる場合は、区切らずに「など」
     * 間取りが無い場合は LayoutType.NONE のラベルを返す
     */
    fun summarizeRoomLayout(originalRoomLayout: String): String {
      val separator = Symbol.FULL_WIDTH_SPACE.value
      val bulletPoint = Symbol.EM_BULLET_POINT.value

      if (originalRoomLayout.isNullOrBlank()) {
        return LayoutType.NONE.label
      }
      // Only text before the first full-width space is summarized, and if that fits in nine
      // characters it is returned whole.
      val roomLayout = originalRoomLayout.substringBefore(separator)
      if(roomLayout.length <= 9) {
        return roomLayout
      }
      val builder = StringBuilder()
      // Items are joined with bullets while the text plus the next bullet, item and "など" stays
      // within nine characters; the first item that would overflow ends the summary with "など".
      StringUtils.splitItems(roomLayout).forEachIndexed { index, each ->

        when {
          index == 0 && each.length > 9 -> {
            // 先頭で9文字を超える場合は + 記号で終わる場合は など表記に置き換え、さもなければ省略記号を表記
            return if (each.endsWith(Symbol.PLUS_MARK.value)) {
              each.substringBefore(Symbol.PLUS_MARK.value) + "など"
            } else {
              StringUtils.ellipsize(each, 9)
            }
          }
          // The builder is empty only before the first item, so that item goes in without a
          // bullet.
          builder.isNullOrBlank() -> {
            builder.append(each)
          }
          (builder.toString() + bulletPoint + each + "など").length > 9 -> {
            builder.append("など")
            return builder.toString()
          }
          else -> {
            builder.append(bulletPoint)
            builder.append(each)
          }
        }
      }
      // Reached when no item triggered an early return; the summary ends with "など" here as well.
      builder.append("など")
      return builder.toString()
    }

    /**
     * その物件における、要約化された間取り表記を算出する
     */
    fun summarizeEstateLayouts(estateItem: PropertyItem) :String {
      // displayLabelValue is used only when there are no items; with neither, the joined string is
      // empty and summarizeRoomLayout returns the LayoutType.NONE label, while distinct below
      // keeps each subtitle2 once in first-seen order.
      if(estateItem.items.isEmpty()) {
        val displayLabelValue = estateItem.displayLabelValue
        if (displayLabelValue != null) {
          return summarizeRoomLayout(displayLabelValue)
        }
      }
      return summarizeRoomLayout(estateItem.items.map {
        it.subtitle2
      }.distinct().joinToString(Symbol.EM_BULLET_POINT.value))
    }

    /**
     * 物件の閲覧数を表記文字列で返す
     * 100回以上は「[limit]回以上」と表示する
     * param limit デフォルトは100
     */
    fun formatViewCount(viewTime: Int, limit: Int = 100): String {
      // Counts below 100 are shown exactly, e.g. 99 gives "99回"; from 100 up the text shows limit,
      // so 150 gives "100回以上" by default.
      return if (viewTime < 100) {
        "${viewTime}回"
      } else {
        "${limit}回以上"
      }
    }

    /**
     * 電話無料かどうかを表記文字列で返す
     */
    fun formatTelFree(isTelFree: Boolean): String {
      return if (isTelFree) {
        NoticeTexts.noticeInquiry
      } else {
        NoticeTexts.noticeShort
      }
    }
  }
}
