/*
 * Suspend wrapper that runs MigrationUtils.runMigration and returns its result.
 */
package jp.co.weltalin.android.realestate

import app.util2.MigrationUtils

internal suspend fun migrationCoroutine() = MigrationUtils.runMigration()
