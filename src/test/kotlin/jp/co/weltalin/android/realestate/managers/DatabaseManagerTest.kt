/*
 * Checks that DatabaseManager upgrades an older realestate.db to DATABASE_VERSION when
 * openDatabase opens it, and keeps stored favourites. A first manager creates the file at the
 * current version and stores one favourite. Plain SQLiteDatabase calls then reshape the file to
 * look like version 19, and a second manager reopens it.
 */
package jp.co.weltalin.android.realestate.managers

import android.database.sqlite.SQLiteDatabase
import app.search.Favorite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** realestate.db as the app opens it: created at the current version, and upgraded from an older one. */
@RunWith(RobolectricTestRunner::class)
class DatabaseManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Reads table names from sqlite_master until moveToNext returns false. The set is built inside
     * use, so the cursor closes only after every row has been read.
     */
    private fun tables(db: SQLiteDatabase): Set<String> =
        db.rawQuery("select name from sqlite_master where type = 'table'", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet()
        }

    /** A version-19 database keeps its favourites, gains TableConditionStatus and loses TablePushHistory. */
    @Test
    fun upgradeFromVersion19KeepsFavouritesAndMovesTheTables() {
        val first = DatabaseManager(context).apply { openDatabase() }
        first.projectStore.add(Favorite().apply { crossId = "u00037"; bid = "u00037"; kind = "4"; name = "u00037" })
        // The manager is closed before the file is reshaped, so the second manager opens it afresh
        // and finds version 19.
        first.closeDatabase()
        SQLiteDatabase.openDatabase(context.getDatabasePath("realestate.db").path, null, 0).use { db ->
            db.execSQL("drop table TableConditionStatus")
            db.execSQL("create table TablePushHistory (id text primary key)")
            // Setting version 19 is what makes the next openDatabase run the upgrade. The dropped
            // and added tables show whether it ran.
            db.version = 19
        }

        val upgraded = DatabaseManager(context).apply { openDatabase() }
        SQLiteDatabase.openDatabase(context.getDatabasePath("realestate.db").path, null, 0).use { db ->
            assertEquals(DatabaseManager.DATABASE_VERSION, db.version)
            assertTrue("TableConditionStatus" in tables(db))
            assertFalse("TablePushHistory" in tables(db))
        }
        // A count of exactly 1 shows the upgrade neither lost nor duplicated the stored row.
        assertEquals(1, upgraded.projectStore.count())
        assertEquals("u00037", upgraded.projectStore.findByCrossId("u00037")?.name)
    }
}
