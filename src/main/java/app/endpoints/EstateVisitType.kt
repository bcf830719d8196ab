/*
 * Visit event types keyed by codes "1" to "4", each with a Japanese display name, an icon and a
 * content description.
 */
package app.endpoints

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import jp.co.weltalin.android.realestate.R

enum class EstateVisitType(val code: String,
                           val displayName: String,
                           @DrawableRes val iconRes: Int,
                           @StringRes val contentDescriptionRes: Int) {
    MODELROOM("1", "モデルルーム", R.drawable.icon_modelroom_nt, R.string.content_description_estate_details_icon_model_room),
    MODELHOUSE("2", "モデルハウス", R.drawable.icon_modelhouse_nt, R.string.content_description_estate_details_icon_model_house),
    KENGAKUKAI("3", "現地見学会", R.drawable.icon_kengakukai_nt, R.string.content_description_estate_details_icon_visit),
    OPENHOUSE("4", "オープンハウス", R.drawable.icon_openhouse_nt, R.string.content_description_estate_details_icon_open_house);

    companion object {
        /**
         * Scans the constants for an exact code match: "3" returns KENGAKUKAI, while null, "5" or
         * " 3" return null. The comparison is plain string equality, so there is no trimming or
         * number parsing.
         */
        fun fromCode(dev: String?): EstateVisitType? {
            values().forEach { if (it.code == dev) return it }
            return null
        }
    }
}
