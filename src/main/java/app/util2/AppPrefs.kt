/*
 * Reads and writes the app's user preferences through PrefKey entries, all as calls on the
 * companion object. Yes/no flags such as opt-out, the swipe toast and privacy acceptance are
 * stored as a marker string and read back only by whether the key has a value. Inquiry URLs are
 * kept under one key per estate category, using the same six-way mapping in getInquiryFlag,
 * getInquiryKey and saveInquiryUrl. The one-time id is created on first need and then reused, the
 * leave-app time is stored as epoch milliseconds in text, and new-arrival conditions are stored as
 * JSON through a lazily built Gson.
 */
package app.util2

import android.content.Context
import android.content.SharedPreferences
import app.endpoints.EstateCategory
import app.endpoints.PrefKey
import app.search.ConditionListType
import app.util3.createGson
import com.google.gson.Gson
import java.util.Date
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.models.entity.CheckedCondition

internal class AppPrefs {
    companion object {

        /**
         * Opens the named preferences file in private mode; callers passing another name get a
         * separate store from the default one.
         */
        fun getPreferences(
            context: Context,
            preferencesName: String = "jp.co.weltalin.android.realestate_preferences"
        ): SharedPreferences {
            return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        }

        /**
         * Read through the IntentManager singleton rather than a passed Context; if getInstance()
         * does not yield a Context, the getter returns an empty string, the same as when nothing
         * is stored.
         */
        val chopper: String
            get() {
                val intentManager = IntentManager.getInstance() as? Context ?: return ""
                return PrefKey.KEY_CHOPPER.readString(intentManager)
                    ?: ""
            }

        /**
         * Gives true or false for the six mapped categories and null for null or any other
         * category, so callers can tell an unmapped category from a missing value.
         */
        fun getInquiryFlag(context: Context, estateKindType: EstateCategory?): Boolean? {
            return when (estateKindType) {
                EstateCategory.NEW_APARTMENT -> PrefKey.NEW_MANSION_INQUIRY.hasValue(context)
                EstateCategory.USED_APARTMENT -> PrefKey.USED_MANSION_INQUIRY.hasValue(context)
                EstateCategory.RENTAL -> PrefKey.RENT_INQUIRY.hasValue(context)
                EstateCategory.NEW_HOUSE -> PrefKey.NEW_HOUSE_INQUIRY.hasValue(context)
                EstateCategory.USED_HOUSE -> PrefKey.USED_HOUSE_INQUIRY.hasValue(context)
                EstateCategory.LAND -> PrefKey.LAND_INQUIRY.hasValue(context)
                else -> null
            }
        }

        /**
         * Same category-to-key mapping as getInquiryFlag and saveInquiryUrl, so a category added
         * to one of the three needs adding to the other two. A null result is accepted by
         * getKeyValue and clearKey.
         */
        fun getInquiryKey(estateKindType: EstateCategory?): PrefKey? {
            return when (estateKindType) {
                EstateCategory.NEW_APARTMENT -> PrefKey.NEW_MANSION_INQUIRY
                EstateCategory.USED_APARTMENT -> PrefKey.USED_MANSION_INQUIRY
                EstateCategory.RENTAL -> PrefKey.RENT_INQUIRY
                EstateCategory.NEW_HOUSE -> PrefKey.NEW_HOUSE_INQUIRY
                EstateCategory.USED_HOUSE -> PrefKey.USED_HOUSE_INQUIRY
                EstateCategory.LAND -> PrefKey.LAND_INQUIRY
                else -> null
            }
        }

        fun isOptOut(context: Context): Boolean {
            return PrefKey.OPT_OUT.hasValue(context)
        }

        /**
         * Stores a fixed string, so getVersion returns the value written in this code rather than
         * one read from the installed package.
         */
        fun setVersion(context: Context) {
            PrefKey.VERSION.writeString(context, "3.7.9")
        }

        fun getVersion(context: Context): String? {
            return PrefKey.VERSION.readString(context)
        }

        /**
         * Creates a new id only when none is stored or the stored one is empty; an existing id is
         * never replaced.
         */
        fun ensureOneTimeYid(context: Context) {
            val pKey = PrefKey.MY_FAVORITE_ONETIME_YID
            val yid = pKey.readString(context)
            if (yid == null || yid.isEmpty()) {
                pKey.writeString(context, StringUtils.Formatter.createOneTimeYid())
            }
        }

        fun setOptOut(context: Context) {
            PrefKey.OPT_OUT.writeString(context, "opt_out")
        }

        fun isSwipeToastShown(context: Context): Boolean {
            return PrefKey.APPEAR_SWIPE_TOAST.hasValue(context)
        }

        fun setSwipeToastAppeared(context: Context) {
            PrefKey.APPEAR_SWIPE_TOAST.writeString(context, "appear_swipe_toast")
        }

        fun isPrivacyAccepted(context: Context): Boolean {
            return PrefKey.MAPBOX_PRIVACY_ACCEPTED.hasValue(context)
        }

        fun setPrivacyAccepted(context: Context) {
            PrefKey.MAPBOX_PRIVACY_ACCEPTED.writeString(context, "accepted")
        }

        /**
         * Null and unmapped categories are ignored, so nothing is written for them.
         */
        fun saveInquiryUrl(context: Context, estateKind: EstateCategory?, urlInquiry: String) {
            when (estateKind) {
                EstateCategory.NEW_APARTMENT -> PrefKey.NEW_MANSION_INQUIRY.writeString(context, urlInquiry)
                EstateCategory.USED_APARTMENT -> PrefKey.USED_MANSION_INQUIRY.writeString(context, urlInquiry)
                EstateCategory.RENTAL -> PrefKey.RENT_INQUIRY.writeString(context, urlInquiry)
                EstateCategory.NEW_HOUSE -> PrefKey.NEW_HOUSE_INQUIRY.writeString(context, urlInquiry)
                EstateCategory.USED_HOUSE -> PrefKey.USED_HOUSE_INQUIRY.writeString(context, urlInquiry)
                EstateCategory.LAND -> PrefKey.LAND_INQUIRY.writeString(context, urlInquiry)
                else -> {
                }
            }
        }

        fun setBookmarkOneTapDelete(context: Context, enable: Boolean) {
            PrefKey.BOOKMARK_ONE_TAP_DELETE.writeBoolean(context, enable)
        }

        /**
         * Writes false rather than removing the key; isBookmarkOneTapDelete reads false either
         * way.
         */
        fun clearBookmarkOneTapDelete(context: Context) {
            PrefKey.BOOKMARK_ONE_TAP_DELETE.writeBoolean(context, false)
        }

        /**
         * Defaults to false whenever readBoolean yields null.
         */
        fun isBookmarkOneTapDelete(context: Context): Boolean {
            val enable = PrefKey.BOOKMARK_ONE_TAP_DELETE.readBoolean(context)

            return enable ?: false
        }

        /**
         * When getInstance() returns null, the call returns without storing anything.
         */
        fun setChopper(value: String) {
            val intentManager = IntentManager.getInstance()
            if (intentManager == null) return
            PrefKey.KEY_CHOPPER.writeString(intentManager, value)
        }

        fun setMyUnsupportedDate(context: Context, value: String) {
            PrefKey.MY_UNSUPPORTED_DATE.writeString(context, value)
        }

        fun getMyUnsupportedDate(context: Context): String {
            return PrefKey.MY_UNSUPPORTED_DATE.readString(context)
                ?: ""
        }

        /**
         * Stored as decimal epoch milliseconds, the format that getDaysSinceLeaveApp parses.
         */
        fun setDayLeaveAppTime(context: Context) {
            PrefKey.KEY_SETTING_INFO_DAY_LEAVE_APP.writeString(context, System.currentTimeMillis().toString())
        }

        /**
         * An empty stored value becomes null and then -1, giving 0. Non-numeric text throws in
         * toLong and is caught, also giving 0. Only a positive millisecond value is wrapped in a
         * Date and passed to DateUtils.daysBetween.
         */
        fun getDaysSinceLeaveApp(context: Context): Int {
            return try {
                val str = getDayLeaveAppTime(context).ifEmpty { null }?.toLong() ?: -1L
                if (str > 0) {
                    DateUtils.daysBetween(Date(str))
                } else {
                    0
                }
            } catch (ignored: Exception) {
                0
            }
        }

        private fun getDayLeaveAppTime(context: Context): String {
            return PrefKey.KEY_SETTING_INFO_DAY_LEAVE_APP.readString(context)
                ?: ""
        }

        fun setUserNum(context: Context, value: String) {
            PrefKey.USER_NUM.writeString(context, value)
        }

        fun getUserNum(context: Context): String {
            return PrefKey.USER_NUM.readString(context) ?: ""
        }

        fun getLastSelectPrefecture(context: Context): String {
            return PrefKey.LAST_SELECT_PREFECTURE.readString(context)
                ?: ""
        }

        fun getLastSelectStation(context: Context): String {
            return PrefKey.LAST_SELECT_STATION.readString(context)
                ?: ""
        }

        fun setLastSelectPrefecture(context: Context, value: String) {
            PrefKey.LAST_SELECT_PREFECTURE.writeString(context, value)
        }

        fun setLastSelectStation(context: Context, value: String) {
            PrefKey.LAST_SELECT_STATION.writeString(context, value)
        }

        /**
         * Returns a non-empty stored id as is; otherwise it creates, stores and returns a new one,
         * so calls after the first agree.
         */
        fun getOneTimeYid(context: Context): String {
            val pKey = PrefKey.MY_FAVORITE_ONETIME_YID
            var oneTimeYid = pKey.readString(context)
            if (oneTimeYid != null && oneTimeYid.isNotEmpty()) {
                return oneTimeYid
            }
            oneTimeYid = StringUtils.Formatter.createOneTimeYid()
            pKey.writeString(context, oneTimeYid)
            return oneTimeYid
        }

        fun getKeyValue(context: Context, keyInquiry: PrefKey?): String {
            return keyInquiry?.readString(context) ?: ""
        }

        fun clearKey(context: Context, keyInquiry: PrefKey?): Unit? {
            return keyInquiry?.clearValue(context)
        }

        /**
         * Missing JSON, or a null from fromJson, gives an empty list, so callers never receive
         * null.
         */
        fun getNewArrivalConditions(context: Context): List<CheckedCondition> {
            var conditions: List<CheckedCondition>? = null
            val conditionsJson = PrefKey.KEY_CHECK_NEW_ARRIVAL_CONDITIONS.readString(context)
            if (conditionsJson != null) {
                conditions = gson.fromJson(conditionsJson, ConditionListType().type)
            }
            return conditions ?: emptyList()
        }

        /**
         * If serialising throws a NullPointerException, the write is skipped and the previously
         * stored list stays.
         */
        fun setNewArrivalConditions(context: Context, conditions: List<CheckedCondition>) {
            var checks: String? = null
            try {
                checks = gson.toJson(conditions, ConditionListType().type)
            } catch (ignored: NullPointerException) {
            }
            if (checks != null) {
                PrefKey.KEY_CHECK_NEW_ARRIVAL_CONDITIONS.writeString(context, checks)
            }
        }

        fun setReviewModule(context: Context, value: String) {
            PrefKey.REVIEW_MODULE.writeString(context, value)
        }

        fun getReviewModule(context: Context): String {
            return PrefKey.REVIEW_MODULE.readString(context)
                ?: ""
        }

        /**
         * Built on first use by either conditions method and then shared.
         */
        private val gson: Gson by lazy { createGson() }

    }
}
