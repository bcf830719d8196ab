package aireport

import app.endpoints.LayoutType

data class AIReportSummaryContextValueObject(
    val geoName: String,                   // エリア 例: 錦2丁目
    val geoCode: String,                   // エリア 例: 03302010
    val pfCode: String,                    // 都道府県 ex.23
    val roomLayoutLabel: String,           // 間取り 例: 2LDK
    val nearestStationName: String,        // 最寄駅名称 例: 栄駅
    val nearestStationCode: String,        // 最寄駅コード 例: 123
    val firstStationName: String,          // 路線1最寄駅名称 例: 栄駅
    val firstStationCode: String,          // 路線1最寄駅コード 例: 123
    val price: Double?,                    // 家賃
    val inquiryPath: String,               // 問い合わせ用 URL
    val detailPath: String,                // 詳細ページ URL
    val nearestMinutesFromStation: Int?,   // 最寄り駅徒歩分数(ex.5)
    val coordinates: String,               // geo座標(ex.35.1715174,136.916281)
    val buildingName: String,
    val oazaName: String,
    val imageUrl: String,
    val managementCost: Int?,              // 管理費 例: 8000（円）
    val priceLabel: String,                 // 家賃ラベル ex 48,000円＋管理費
    val monopolyAreaLabel: String,
    val totalFloorNum: Int?,
    val nearestLineName: String,
    val isComplementedCoordinates: Boolean,
    val minutesFromStation: Int?,   // 駅徒歩分数(ex.5)
    val detailRoomLayout: LayoutType,
)
