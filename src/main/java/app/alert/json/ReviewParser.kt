/*
 * Turns each item of a review JSON object into a ReviewItemListEntity and attaches the building
 * ids for the listing type.
 */
package app.alert.json

import app.extensions.optJSONObjectList
import app.extensions.optList
import app.extensions.toObject
import org.json.JSONObject
import review.ReviewItemListEntity

/**
 * 口コミ情報のパース
 */
object ReviewParser {

    /**
     * 口コミ情報をパースし、スコア件数が1以上のものだけを返す
     */
    fun parseReviews(isRent: Boolean, reviewJson: JSONObject?): List<ReviewItemListEntity>? {
        return reviewJson?.optJSONObjectList("items")
                ?.mapNotNull { item ->
                    val json = item.getJSONObject("review")
                    // A null from toObject drops the item through mapNotNull.
                    json.toObject(ReviewItemListEntity::class.java)?.apply {
                        // isRent picks which id key is read; when optList gives null, idList is
                        // set to an empty list.
                        idList = when (isRent) {
                            true -> item.optList<String>("rent_building_id") ?: emptyList()
                            false -> item.optList<String>("used_mansion_building_id") ?: emptyList()
                        }
                    }
                }
                ?.filter { it.totalScoreCount > 0 }
    }
}
