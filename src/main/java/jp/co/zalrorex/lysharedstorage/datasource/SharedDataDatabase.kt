/*
 * Abstract Room database with no DAO accessors and only an empty companion object.
 */
package jp.co.zalrorex.lysharedstorage.datasource

import androidx.room.RoomDatabase

abstract class SharedDataDatabase: RoomDatabase() {

    companion object
}
