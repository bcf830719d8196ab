/*
 * Each constant bundles a drawable id and a string id for its content description, so a caller can
 * render a badge from one enum value. MODEL_ROOM, MODEL_HOUSE, VISIT_SOCIETY and OPEN_HOUSE use
 * the same drawables and descriptions as the matching EstateVisitType entries.
 */
package app.endpoints

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import jp.co.weltalin.android.realestate.R

/**
 * 物件詳細で表示する各種Badgeアイコン
 */
enum class EstateBadge(@DrawableRes val iconId: Int, @StringRes val contentDescriptionId: Int) {
    NEW(R.drawable.realestate_sp_icon_new_nt, R.string.content_description_estate_details_icon_new),
    PRICE_UPDATE(R.drawable.realestate_sp_icon_priceupdate_nt, R.string.content_description_estate_details_icon_update_price),
    INDUSTRY(R.drawable.icon_business_nt, R.string.content_description_estate_details_icon_industry),
    BUY_AND_SELL(R.drawable.realestate_sp_icon_forinvestment_nt, R.string.content_description_estate_details_icon_investment),
    DIRECT_REQUEST(R.drawable.icon_mototsuki_nt, R.string.content_description_estate_details_icon_direct_request),
    OPEN_HOUSE(R.drawable.icon_openhouse_nt, R.string.content_description_estate_details_icon_open_house),
    MODEL_ROOM(R.drawable.icon_modelroom_nt, R.string.content_description_estate_details_icon_model_room),
    MODEL_HOUSE(R.drawable.icon_modelhouse_nt, R.string.content_description_estate_details_icon_model_house),
    VISIT_SOCIETY(R.drawable.icon_kengakukai_nt, R.string.content_description_estate_details_icon_visit),
    /**
     * CONTRACT holds -1 instead of a drawable id. It has a content description but no icon
     * resource, so anything reading iconId for it receives -1 rather than a resource.
     */
    CONTRACT(-1, R.string.content_description_estate_details_icon_contract),
    NOT_MOVED_IN(R.drawable.icon_emptyroom_nt, R.string.content_description_estate_details_icon_not_moved_in),
}
