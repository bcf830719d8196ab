package app.customview

import android.content.Context
import app.endpoints.CustomField
import app.listing2.ScoreBoard
import app.util2.AppPrefs
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager

class CustomViewSettingsLoader(private var topActivity: TopActivity, private var intentManager: IntentManager?) {
    fun load(context: Context, argCustomViewValueObject: ScoreBoard?): ScoreBoard {
        val customView: ScoreBoard = if (argCustomViewValueObject != null) {
            // The passed object is reused but reset first, so columns from an earlier load never
            // remain.
            argCustomViewValueObject.apply {
                limit = 0
                scores.clear()
            }
        } else {
            ScoreBoard()
        }
        val prefs = AppPrefs.getPreferences(context)
        // Custom view stays off when the flag was never saved.
        customView.active = prefs.getBoolean("KEY_ESTATE_LIST_CUSTOM_VIEW_SETTING_USE", false)
        // Saved columns are stored as a comma-separated list of field keys; each known field gets the next index
        prefs.getString("KEY_ESTATE_LIST_CUSTOM_VIEW_SETTING_SAVE", "")
            ?.split(",")
            ?.mapNotNull(CustomField::fromKey)
            ?.forEach { customField ->
                customView.scores[customField.key] = customView.limit++
            }
        // Unknown keys are dropped without using an index: saved "a,x,b" with only x unknown gives
        // a=0, b=1, limit=2.
        return customView
    }
}
