package app.extensions

import android.content.Context
import androidx.core.content.ContextCompat
import jp.co.weltalin.android.realestate.managers.DatabaseManager
import jp.co.weltalin.android.realestate.managers.IntentManager

object ResourceUtils {

    /** The prefecture last chosen on the prefecture screen, or null when none was chosen. */
    fun getPrefecture(context: Context?): jp.co.weltalin.android.realestate.managers.entity.Prefecture? {
        val pair = app.util2.FileUtils.loadPrefPair(context)
        if (pair[0].isEmpty()) return null
        return jp.co.weltalin.android.realestate.managers.entity.Prefecture().apply {
            code = pair[0]
            name = pair[1]
        }
    }

    /**
     * The saved-condition table of the app's database, or null when the application is not the
     * app's own or has no database yet.
     */
    fun getSearchConditionTable(context: Context?): DatabaseManager.SearchConditionTable? {
        return getDatabaseManager(context)?.searchConditionStore
    }

    /**
     * The app's database, or null when the application is not the app's own or has no database
     * yet.
     */
    fun getDatabaseManager(context: Context?): DatabaseManager? {
        return (context?.applicationContext as? IntentManager)?.realEstateManager
    }

    /**
     * True while the activity can still show things: it exists and is neither finishing nor
     * destroyed.
     */
    fun isAlive(activity: android.app.Activity?): Boolean =
        activity != null && !activity.isFinishing && !activity.isDestroyed

    /**
     * The application-settings table (push settings, map settings) of the app's database, or null
     * as above.
     */
    fun getConditionTable(context: Context?): DatabaseManager.AppConditionTable? {
        return getDatabaseManager(context)?.cityStore
    }

    /**
     * The favourites table, or null as above.
     */
    fun getFavoriteTable(context: Context?): DatabaseManager.FavoriteTable? {
        return getDatabaseManager(context)?.projectStore
    }

    /**
     * The table counting the searches made with each condition, or null as above.
     */
    fun getConditionStatusTable(context: Context?): DatabaseManager.ConditionStatusTable? {
        return getDatabaseManager(context)?.favoriteStore
    }

    /**
     * The recently viewed properties table, or null as above.
     */
    fun getDetailHistoryStore(context: Context?): DatabaseManager.DetailHistoryStore? {
        return getDatabaseManager(context)?.recentListingStore
    }

    fun getColor(context: Context, id: Int): Int = ContextCompat.getColor(context, id)

    fun getString(context: Context, id: Int): String = context.getString(id)

    fun loadDrawable(context: Context, id: Int): android.graphics.drawable.Drawable? = ContextCompat.getDrawable(context, id)

    fun getInteger(context: Context, id: Int): Int = context.resources.getInteger(id)

    fun getIntegerAsFloat(context: Context, id: Int): Float = getInteger(context, id).toFloat()
}
