/*
 * Picks header text by the layout's search kind: new apartments take the PropertyItem name or
 * subtitle, rentals with several photos take the RoomDetail station for both, and other kinds take
 * the RoomDetail name or subtitle; a receiver of the wrong subtype yields null.
 */
@file:JvmName("HeaderValues")

package app.util3

import app.endpoints.EstateType
import app.estate.ui.EstateInfoBase
import app.estate.ui.PropertyItem
import app.estate.ui.RoomDetail

/**
 * レイアウトに応じて表示するテキストを変更するために使用する。
 */
fun EstateInfoBase.getPrimaryValue(): String? {
    val property = this as? PropertyItem
    val room = this as? RoomDetail
    return when (EstateType.getSearchKind(layout)) {
        EstateType.NEW_APARTMENT -> property?.name
        EstateType.RENTAL -> {
            // A null photo list counts as zero, so only two or more photos switch to station.
            val numPhotos = room?.photoUrls?.size ?: 0
            if (numPhotos > 1) {
                room?.station
            } else {
                room?.name
            }
        }
        else -> room?.name
    }
}

fun EstateInfoBase.getSecondaryValue(): String? {
    val property = this as? PropertyItem
    val room = this as? RoomDetail
    return when (EstateType.getSearchKind(layout)) {
        EstateType.NEW_APARTMENT -> property?.subtitle
        EstateType.RENTAL -> {
            val numPhotos = room?.photoUrls?.size ?: 0
            if (numPhotos > 1) {
                room?.station
            } else {
                room?.subtitle
            }
        }
        else -> room?.subtitle
    }
}
