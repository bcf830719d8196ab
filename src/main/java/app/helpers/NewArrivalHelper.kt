/*
 * Decides which property listings count as new arrivals and keeps saved-condition check counts in
 * step. A per-category day count gives a window start date, and isOpenedWithin tests whether a
 * date falls between that start and today. isOpenDateAfter parses a date string and tests it
 * against a reference date. applyNewArrivalFlag uses this to flag PropertyItem fields chosen by
 * category. markReadNewArrival runs on an IO coroutine. It fetches a new-arrival count, applies
 * and clears the current condition, writes the count into the matching CheckedConditionStore
 * entry, and then publishes the check counts.
 */
package app.helpers

import android.content.Context
import app.constants.CommonConst
import app.util3.startOfDay
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.endpoints.NewFlag
import app.estate.search.SaveConditionService
import app.estate.ui.PropertyItem
import app.extensions.asyncIo
import app.extensions.copyAll
import app.extensions.launchIo
import app.extensions.setTimeToMidNight
import app.listing2.SearchCondition
import app.search3.SavedSearchConditionSaver
import app.conditions.CheckedConditionStore
import app.util2.BuildEnvironment
import app.util2.AnalyticsLogger
import app.util2.DateUtils
import app.util2.ConditionJsonParser
import org.json.JSONException
import java.text.ParseException
import java.util.Calendar
import java.util.Date

object NewArrivalHelper {
    /**
     * Length of the new-arrival window in days, or 0 for a null or unlisted category.
     */
    private fun getDaysForKind(kindType: EstateCategory?): Int {
        val type = kindType?.type
        return when (type) {
            EstateCategory.USED_APARTMENT.type, EstateCategory.USED_HOUSE.type, EstateCategory.NEW_HOUSE.type, EstateCategory.LAND.type, EstateCategory.NEW_HOUSE_WITH_SPECIAL_LAND.type ->
                7
            EstateCategory.NEW_APARTMENT.type ->
                CommonConst.NewArrival.getNewApartmentDays()
            EstateCategory.RENTAL.type ->
                CommonConst.NewArrival.getRentalDays()
            else -> 0
        }
    }

    /**
     * 種目毎の新着開始日を取得します。
     *
     * @return 引数で指定された種目の新着開始日。取得できない場合は `null` を返します。
     */
    fun getOpenDate(kindType: EstateCategory?): Date? {
        if (kindType == null) return null
        val calendar = Calendar.getInstance()
        // Subtracting one less than the window keeps today as day one. With 7 days on the 10th,
        // the start is the 4th, so the 4th through the 10th inclusive gives seven days. A category
        // with 0 days starts tomorrow, so no date qualifies.
        calendar.add(Calendar.DATE, 1 - getDaysForKind(kindType))
        calendar.setTimeToMidNight()
        return calendar.time
    }

    /**
     * 指定された日付が、新着開始日（[NewArrivalHelper.getOpenDate] で求めた値）から今日までに含まれているかどうか
     *
     * @param checkDate 新着かどうか判定したい日付
     * @return checkDate が新着に含まれていれば `true`、含まれていない場合、指定された日付が `null` の場合も含め `false`
     */
    fun isOpenedWithin(kindType: EstateCategory?, checkDate: Date?): Boolean {
        if (checkDate == null) return false
        val openDate = getOpenDate(kindType) ?: return false
        val startMillis = openDate.time
        val nowStartOfDayMillis = DateUtils.now().startOfDay().time
        val checkStartOfDayMillis = checkDate.startOfDay().time
        // Both ends are inclusive and compared at day granularity, so dates after today return
        // false.
        return startMillis <= checkStartOfDayMillis && checkStartOfDayMillis <= nowStartOfDayMillis
    }

    /**
     * 公開日が「指定の日付」以降かどうか
     *
     * @param openDateString 公開日（文字列）
     * @param searchDate 新着チェックの基準日
     * @param formatDate 日付フォーマット
     * @return `true`: 新着である（searchDate <= openDate）、`false`: 新着でない
     */
    fun isOpenDateAfter(openDateString: String?, searchDate: Date?, formatDate: String): Boolean {
        // 基準日または、公開日が存在しない場合、新着ではない
        if (searchDate == null || openDateString.isNullOrBlank() || formatDate.isBlank()) return false
        // An unparsable string is logged and the method returns false.
        try {
            val openDate = DateUtils.parseDate(openDateString, formatDate)
            // A result of zero or more means the same day as searchDate counts as new.
            return DateUtils.compareDates(openDate.startOfDay(), searchDate.startOfDay()) >= 0
        } catch (e: ParseException) {
            AnalyticsLogger.traceMethodMessage(NewArrivalHelper::class.java.simpleName, e.message)
        }
        return false
    }

    /**
     * 新着件数を計算する
     *
     * @param checkCount チェックカウント
     * @param lastSearchCount 前回検索件数
     * @return 新着件数。差が `0` の場合は `0`、負の値になる場合は `checkCount`
     */
    fun diffCount(checkCount: Int, lastSearchCount: Int): Int {
        // For example, (12, 10) gives 2, (5, 8) gives 5 because the count dropped, and (10, 10)
        // gives 0.
        val count = checkCount - lastSearchCount
        return when {
            count > 0 -> count
            count < 0 -> checkCount
            else -> 0
        }
    }

    /**
     * new_division が新着を示す場合はtrueを返し、それ以外の場合はfalseを返します
     * @param newDivision new_division
     * @return true: 新着 / false : それ以外
     */
    fun isNewDivision(newDivision: String?): Boolean {
        // Only the NEW value returns true; any other result of fromValue, including one for null
        // input, returns false.
        return NewFlag.fromValue(newDivision) == NewFlag.NEW
    }

    /**
     * open_date の文字列が賃貸の新着期間内の日付である場合はtrueを返します
     * @param infoOpenDate open_date(フォーマット:"yyyy-MM-dd")
     * @return true: 新着期間内 / false : それ以外
     */
    fun isRentalOpenedRecently(infoOpenDate: String?): Boolean {
        if (infoOpenDate.isNullOrBlank()) {
            return false
        }
        try {
            val date = DateUtils.parseDate(infoOpenDate, "yyyy-MM-dd")
            // A parsed date is judged against the rental window ending today, not against a search
            // date.
            return isOpenedWithin(EstateCategory.RENTAL, date)
        } catch (e: ParseException) {
            AnalyticsLogger.traceMethodMessage(NewArrivalHelper::class.java.simpleName, e.message)
        }
        return false
    }

    /**
     * 基準日を元に、新着フラグを設定
     *
     * @param searchDate 新着フラグの判断の基準となる日付
     * @return 引数の estateInfoItem
     */
    fun applyNewArrivalFlag(estateInfoItem: PropertyItem, searchDate: Date?): PropertyItem {
        // Without a reference date, the item is returned unchanged.
        if (searchDate == null) return estateInfoItem
        // NEW_APARTMENT is chosen through EstateType. Other items are matched by the raw layout
        // string against the category types, and a layout that matches none of them is left
        // unflagged.
        when (EstateType.fromValue(estateInfoItem.layout)) {
            EstateType.NEW_APARTMENT -> {
                // 新築マンションの場合は、sourceNameを判断に使う
                estateInfoItem.isClosedState = isOpenDateAfter(estateInfoItem.sourceName, searchDate, "yyyyMMdd")
            }
            else -> when (estateInfoItem.layout) {
                EstateCategory.RENTAL.type ->
                    for (roomDetail in estateInfoItem.items) {
                        // Each room gets its own flag from its rentText, parsed with the dashed
                        // format.
                        roomDetail.changeFavoriteFlg(isOpenDateAfter(roomDetail.rentText, searchDate, "yyyy-MM-dd"))
                    }
                EstateCategory.USED_APARTMENT.type, EstateCategory.NEW_HOUSE.type, EstateCategory.USED_HOUSE.type, EstateCategory.LAND.type, EstateCategory.NEW_HOUSE_WITH_SPECIAL_LAND.type -> {
                    // 新築マンション以外の場合は、detailUrlを判断に使う
                    estateInfoItem.isClosedState = isOpenDateAfter(estateInfoItem.detailUrl, searchDate, "yyyyMMdd")
                }
            }
        }
        // The same instance is mutated and returned.
        return estateInfoItem
    }

    /**
     * 既読処理を行う
     */
    fun markReadNewArrival(context: Context?, searchCondition: SearchCondition?) {
        if (context == null) return
        if (searchCondition == null) return
        // The work runs in the background, and the caller is not told when it finishes.
        launchIo {
            try {
                val repo = SaveConditionService(context)
                val res = asyncIo { repo.requestNewArrivalCount(searchCondition, DateUtils.now(), true) }.await()
                // A missing count is stored as 0.
                val count = res.getOrNull() ?: 0
                ConditionJsonParser.applyConditions(searchCondition, context)
                SavedSearchConditionSaver(context).deleteCurrentCondition()
                // チェック件数を新着件数で更新
                updateCheckCount(context, searchCondition.keyword ?: "", count)
                // Check counts are published only after the stored entry has been updated.
                repo.publishCheckCounts()
            } catch (e: JSONException) {
                // Only JSONException is caught here, and its stack trace is printed only in dev
                // builds.
                if (BuildEnvironment.isDev) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun updateCheckCount(context: Context, uniqueKey: String, count: Int) {
        val conditions = CheckedConditionStore.getConditions().copyAll().toMutableList()
        // The entry is matched by keyword, using "" when the keyword is null. If nothing matches,
        // nothing is saved.
        val c = conditions.firstOrNull { it.uniqueKey == uniqueKey } ?: return
        c.checkCount = count
        // With both counts equal, diffCount for this entry gives 0 until checkCount changes.
        c.lastSearchCount = count
        c.lastSearchDate = DateUtils.now()
        // The whole list from copyAll is saved back, including the updated entry.
        CheckedConditionStore.saveConditions(context, conditions)
    }
}
