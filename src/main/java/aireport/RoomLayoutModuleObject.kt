package aireport

/**
 * 間取りモジュール
 *
 * @property firstStationName 駅名。
 * @property geoName ジオ名。
 * @property price 価格。
 * @property roomLayoutObjects 間取りの情報。
 */
data class RoomLayoutModuleObject(
    val firstStationName: String?,
    val geoName: String?,
    val price: Double?,
    val roomLayoutObjects: List<AIReportRoomLayoutValueObject>?,
)
