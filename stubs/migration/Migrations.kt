// Stand-in for the LINE videohub SDK's stats database migrations (absent from the tree; the steps
// of the older schemas are unknown). Each step rebuilds the two request tables in the version 4
// layout that StatCollectorDatabase_Impl creates, so unsent stats of an older version are dropped.
package migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object Migrations {
    fun v1To2(): Migration = Rebuild(1, 2)

    fun v2To3(): Migration = Rebuild(2, 3)

    fun v3To4(): Migration = Rebuild(3, 4)

    private class Rebuild(start: Int, end: Int) : Migration(start, end) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("DROP TABLE IF EXISTS `playViewRequest`")
            database.execSQL("DROP TABLE IF EXISTS `watchTimeRequest`")
            database.execSQL("CREATE TABLE IF NOT EXISTS `playViewRequest` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `logVersion` INTEGER NOT NULL, `trackingId` TEXT, `playerType` TEXT NOT NULL, `playerVersion` TEXT, `videoHubId` TEXT, `uuid` TEXT NOT NULL, `deviceModel` TEXT, `os` TEXT, `osVersion` TEXT, `playMode` TEXT NOT NULL, `videoHubContentType` TEXT NOT NULL, `mobileCountryCode` TEXT, `mobileNetworkCode` TEXT, `deviceNetwork` TEXT, `cellularGeneration` TEXT, `cdnDomain` TEXT, `isVpn` INTEGER, `serviceParam` TEXT, `serviceArea` TEXT, `serviceContentId` TEXT, `obsId` TEXT, `timestamp` INTEGER NOT NULL, `marketingCampaignsData` TEXT, `serviceCode` TEXT, `statCollectorVersion` TEXT NOT NULL, `videoFeatureType` TEXT)")
            database.execSQL("CREATE TABLE IF NOT EXISTS `watchTimeRequest` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `logVersion` INTEGER NOT NULL, `trackingId` TEXT, `playerType` TEXT NOT NULL, `playerVersion` TEXT, `videoHubId` TEXT, `uuid` TEXT NOT NULL, `deviceModel` TEXT, `os` TEXT, `osVersion` TEXT, `playMode` TEXT NOT NULL, `duration` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `videoHubContentType` TEXT NOT NULL, `mobileCountryCode` TEXT, `mobileNetworkCode` TEXT, `deviceNetwork` TEXT, `cellularGeneration` TEXT, `cdnDomain` TEXT, `isVpn` INTEGER, `playDataList` TEXT NOT NULL, `serviceParam` TEXT, `serviceArea` TEXT, `serviceContentId` TEXT, `obsId` TEXT, `marketingCampaignsData` TEXT, `serviceCode` TEXT, `statCollectorVersion` TEXT NOT NULL, `videoFeatureType` TEXT)")
        }
    }
}
