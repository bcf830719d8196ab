/*
 * Builds the Room database for collected stats through a SingletonHolder companion, which is
 * handed a context and returns the built instance.
 */
package com.linecorp.line.videohub.statcollector.impl.data.local.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import migration.Migrations
import singleton.SingletonHolder

abstract class StatCollectorDatabase : RoomDatabase() {
    companion object : SingletonHolder<StatCollectorDatabase>() {
        override fun buildDatabase(context: Context): StatCollectorDatabase {
            // The application context keeps the database from holding on to a shorter-lived
            // context. Migrations run 1 to 2, 2 to 3, then 3 to 4, and a version with no
            // registered path is dropped and recreated, losing stored rows.
            return Room.databaseBuilder(
                context.applicationContext,
                StatCollectorDatabase::class.java,
                "ratel_stat_collector",
            ).addMigrations(Migrations.v1To2(), Migrations.v2To3(), Migrations.v3To4())
                .fallbackToDestructiveMigration()
                .build()
        }
    }
}
