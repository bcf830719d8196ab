/*
 * Names each preference key and reads, writes, checks or clears its value through the preferences
 * from AppPrefs. Settings keys are built from the shared prefix, while other keys use fixed opaque
 * strings. Reads return null when the key is absent, which lets callers tell "never set" from a
 * stored false or empty string; writes use apply, so they are queued asynchronously rather than
 * committed before returning.
 */
package app.endpoints

import android.content.Context
import app.util2.AppPrefs

enum class PrefKey(val key: String) {
    /**
     * Must stay declared above every entry that concatenates it, since entries initialize top to
     * bottom; for example BOOKMARK_ONE_TAP_DELETE resolves to
     * KEY_SETTING_INFO_BOOKMARK_LIST_ONETAP_DELETE.
     */
    KEY_SETTING_INFO_PREFIX("KEY_SETTING_INFO_"),

    KEY_MIGRATE_SETTING_INFO("KEY_MIGRATE_SETTING_INFO"),
    KEY_MIGRATE_SETTING_INFO_V2("KEY_MIGRATE_SETTING_INFO_V2"),
    KEY_MIGRATE_CHOPPER("KEY_MIGRATE_CHOPPER"),
    KEY_MIGRATE_VIEW_COUNT("KEY_MIGRATE_VIEW_COUNT"),
    KEY_MIGRATE_INQUIRY("KEY_MIGRATE_INQUIRY"),

    BOOKMARK_ONE_TAP_DELETE(KEY_SETTING_INFO_PREFIX.key + "BOOKMARK_LIST_ONETAP_DELETE"),
    MY_UNSUPPORTED_DATE(KEY_SETTING_INFO_PREFIX.key + "MY_UNSUPPORTED_DATE"),
    REVIEW_MODULE(KEY_SETTING_INFO_PREFIX.key + "REVIEW_MODULE"),
    LAST_SELECT_PREFECTURE(KEY_SETTING_INFO_PREFIX.key + "LAST_SELECT_PREFECTURE"),
    LAST_SELECT_STATION(KEY_SETTING_INFO_PREFIX.key + "LAST_SELECT_STATION"),
    USER_NUM(KEY_SETTING_INFO_PREFIX.key + "USER_NUM"),
    APPEAR_SWIPE_TOAST(KEY_SETTING_INFO_PREFIX.key + "APPEAR_SWIPE_TOAST"),
    MAPBOX_PRIVACY_ACCEPTED(KEY_SETTING_INFO_PREFIX.key + "MAPBOX_PRIVACY_ACCEPTED"),
    OPT_OUT(KEY_SETTING_INFO_PREFIX.key + "OPT_OUT"),
    VERSION(KEY_SETTING_INFO_PREFIX.key + "VERSION"),
    MY_FAVORITE_ONETIME_YID(KEY_SETTING_INFO_PREFIX.key + "MY_FAVORITE_ONETIME_YID"),

    KEY_CHECK_NEW_ARRIVAL_CONDITIONS("fd5e1672afb0ccbaa44cd2a83fb01778d91c993232cb861baece358918112941"),
    NEW_MANSION_INQUIRY("ac08156764fa6bc6a50a46261fa6aedca329c8f0c783ca95544fe0f0e4887de1"),
    USED_MANSION_INQUIRY("b4b75333f52a2d3669cd28ae62783b253851748aeb2302018d25634fda664ea4"),
    RENT_INQUIRY("d3c43f656c15f612b1362d5b2936567dead382f5bf633e1a2affae9f651006e3"),
    NEW_HOUSE_INQUIRY("db044965d3b8f200c4e070e5d7b827ca449b3d55a4e5627c21449015132a5494"),
    USED_HOUSE_INQUIRY("29a55e4d60fe557343269be268795cbf2ea648feea873183369bca8804e61447"),
    LAND_INQUIRY("2a40b8ac63249db39799d90c4525b5db49d8b21e316165dc04c7efe0250b9a6c"),
    KEY_CHOPPER("KEY_CHOPPER"),

    KEY_MIGRATE_HAMAMATSU("20e47d0374b3d7d83e30f88607e0926e82daa9001c6028976cdcce8a0eb08358"),

    KEY_SETTING_INFO_DAY_LEAVE_APP("184c0c0c218e44df0483fce4f523200bd1f34b1405b4e9bc26b327315ea1841a");

    /**
     * The contains check comes first because getBoolean alone would report a missing key as false;
     * the false default is reached only for a key that is present.
     */
    fun readBoolean(context: Context): Boolean? {
        val prefs = AppPrefs.getPreferences(context)
        if (prefs.contains(key).not()) {
            return null
        }
        return prefs.getBoolean(this.key, false)
    }

    fun writeBoolean(context: Context, value: Boolean) {
        val editor = AppPrefs.getPreferences(context).edit()
        editor.putBoolean(this.key, value)
        editor.apply()
    }

    fun writeString(context: Context, newValue: String) {
        val editor = AppPrefs.getPreferences(context).edit()
        editor.putString(this.key, newValue)
        editor.apply()
    }

    fun hasValue(context: Context): Boolean {
        return AppPrefs.getPreferences(context).contains(key)
    }

    /**
     * Removing the key makes hasValue false and both readers return null again.
     */
    fun clearValue(context: Context) {
        val editor = AppPrefs.getPreferences(context).edit()
        editor.remove(key)
        editor.apply()
    }

    /**
     * Same null-when-absent rule as readBoolean; a value stored under this key by writeBoolean
     * would make getString throw ClassCastException.
     */
    fun readString(context: Context): String? {
        val prefs = AppPrefs.getPreferences(context)
        if (prefs.contains(key).not()) {
            return null
        }
        return prefs.getString(key, "")
    }
}
