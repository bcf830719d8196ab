/*
 * Opens the StatCollectorDatabase singleton on a Robolectric application and inspects the SQLite
 * schema directly through Room's open helper. It lists the tables whose names end in Request,
 * sorted by name, checks the schema version, and then closes the instance.
 */
package com.linecorp.line.videohub.statcollector

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.linecorp.line.videohub.statcollector.impl.data.local.db.StatCollectorDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StatCollectorDatabaseTest {
    @Test
    fun theStatsDatabaseOpensOnRoomWithBothRequestTables() {
        val db = StatCollectorDatabase.getInstance(RuntimeEnvironment.getApplication())
        val sqlite = db.openHelper.writableDatabase
        // Any further table ending in Request would break the exact list below, and SQLite's LIKE
        // matches ASCII letters regardless of case.
        sqlite.query("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE '%Request' ORDER BY name").use {
            val names = ArrayList<String>()
            while (it.moveToNext()) names.add(it.getString(0))
            assertEquals(listOf("playViewRequest", "watchTimeRequest"), names)
        }
        // Reads the user_version of the database that writableDatabase opened.
        assertEquals(4, sqlite.version)
        db.close()
    }
}
