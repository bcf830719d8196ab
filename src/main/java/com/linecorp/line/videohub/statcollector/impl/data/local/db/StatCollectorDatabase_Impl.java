/*
 * Defines the on-device SQLite schema for two tables of queued requests, playViewRequest and
 * watchTimeRequest, and connects it to Room's open helper. createOpenHelper builds a
 * RoomOpenHelper whose delegate creates, drops and validates the tables at schema version 4. The
 * delegate also passes create, open and destructive-migration events on to the registered
 * callbacks, and the factory from the configuration then builds the helper. The invalidation
 * tracker watches the same two tables, and clearAllTables empties them. The table names and column
 * lists appear in createAllTables, onValidateSchema and createInvalidationTracker, so they must
 * change together, or validation fails when the database opens.
 */
package com.linecorp.line.videohub.statcollector.impl.data.local.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.InvalidationTracker;


import androidx.room.DatabaseConfiguration;
import androidx.room.RoomOpenHelper;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;

import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * Concrete database with no DAO accessors. Its job is to open, validate, track and clear the two
 * request tables declared in the SQL below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class StatCollectorDatabase_Impl extends StatCollectorDatabase {
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // The 4 passed to Delegate is the schema version. When the stored version is lower,
    // RoomOpenHelper runs the migrations from the configuration, or drops and recreates the tables
    // if destructive fallback is allowed. After migrating it calls onValidateSchema and fails the
    // open if the result is invalid.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(4) {
      // Runs only for a new database file, or after dropAllTables during a destructive migration.
      // The IF NOT EXISTS clauses make a repeated call harmless.
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // AUTOINCREMENT makes SQLite keep the highest localId ever used in sqlite_sequence. New
        // rows therefore never reuse an id, even after the table has been emptied.
        db.execSQL("CREATE TABLE IF NOT EXISTS `playViewRequest` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `logVersion` INTEGER NOT NULL, `trackingId` TEXT, `playerType` TEXT NOT NULL, `playerVersion` TEXT, `videoHubId` TEXT, `uuid` TEXT NOT NULL, `deviceModel` TEXT, `os` TEXT, `osVersion` TEXT, `playMode` TEXT NOT NULL, `videoHubContentType` TEXT NOT NULL, `mobileCountryCode` TEXT, `mobileNetworkCode` TEXT, `deviceNetwork` TEXT, `cellularGeneration` TEXT, `cdnDomain` TEXT, `isVpn` INTEGER, `serviceParam` TEXT, `serviceArea` TEXT, `serviceContentId` TEXT, `obsId` TEXT, `timestamp` INTEGER NOT NULL, `marketingCampaignsData` TEXT, `serviceCode` TEXT, `statCollectorVersion` TEXT NOT NULL, `videoFeatureType` TEXT)");
        // Same shape as playViewRequest plus two extra columns, duration and the required
        // playDataList. The count rises from 27 to 29, and onValidateSchema sizes its map to
        // match.
        db.execSQL("CREATE TABLE IF NOT EXISTS `watchTimeRequest` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `logVersion` INTEGER NOT NULL, `trackingId` TEXT, `playerType` TEXT NOT NULL, `playerVersion` TEXT, `videoHubId` TEXT, `uuid` TEXT NOT NULL, `deviceModel` TEXT, `os` TEXT, `osVersion` TEXT, `playMode` TEXT NOT NULL, `duration` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `videoHubContentType` TEXT NOT NULL, `mobileCountryCode` TEXT, `mobileNetworkCode` TEXT, `deviceNetwork` TEXT, `cellularGeneration` TEXT, `cdnDomain` TEXT, `isVpn` INTEGER, `playDataList` TEXT NOT NULL, `serviceParam` TEXT, `serviceArea` TEXT, `serviceContentId` TEXT, `obsId` TEXT, `marketingCampaignsData` TEXT, `serviceCode` TEXT, `statCollectorVersion` TEXT NOT NULL, `videoFeatureType` TEXT)");
        // Room's bookkeeping table holds the identity hash. On open the stored hash is compared
        // with the one passed to RoomOpenHelper after the delegate, so both literals must stay
        // identical.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id keeps exactly one row, however many times the table
        // creation runs.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6184548329d3fe29e89d03c23a24ea98')");
      }

      // Used for a destructive migration. Both tables are dropped before any callback hears about
      // it, so callbacks see an empty schema.
      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `playViewRequest`");
        db.execSQL("DROP TABLE IF EXISTS `watchTimeRequest`");
        // mCallbacks is null when no callbacks were registered, so each loop over it is guarded.
        // The callbacks run in list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      // RoomOpenHelper calls this after createAllTables, so callbacks see freshly created, empty
      // tables.
      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // mDatabase is assigned before internalInitInvalidationTracker and the user callbacks, so both already
        // see the open connection.
        mDatabase = db;
        // Prepares change tracking on this connection before user callbacks run, so the tracker is
        // ready if a callback writes to either table.
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      // Nothing needs to happen before migrations for this schema.
      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
        // Removes the triggers Room uses to keep FTS tables in sync. This schema declares no FTS
        // tables, so the call only clears leftovers.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Builds the expected description of each table and compares it with what TableInfo.read
      // finds in the file. It returns a failure naming the first table that differs, so a mismatch
      // in playViewRequest hides any mismatch in watchTimeRequest.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(
          final SupportSQLiteDatabase db) {
        // Columns are keyed by name, so their order in the map does not matter. Each entry gives
        // type, not-null flag, primary-key position (1 only for localId, 0 for the rest) and no
        // expected default value.
        final HashMap<String, TableInfo.Column> _columnsPlayViewRequest = new HashMap<String, TableInfo.Column>(27);
        _columnsPlayViewRequest.put("localId", new TableInfo.Column("localId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayViewRequest.put("logVersion", new TableInfo.Column("logVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayViewRequest.put("trackingId", new TableInfo.Column("trackingId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayViewRequest.put("playerType", new TableInfo.Column("playerType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayViewRequest.put("playerVersion", new TableInfo.Column("playerVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayViewRequest.put("videoHubId", new TableInfo.Column("videoHubId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayViewRequest.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayViewRequest.put("deviceModel", new TableInfo.Column("deviceModel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayViewRequest.put("os", new TableInfo.Column("os", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayViewRequest.put("osVersion", new TableInfo.Column("osVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayViewRequest.put("playMode", new TableInfo.Column("playMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayViewRequest.put("videoHubContentType", new TableInfo.Column("videoHubContentType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayViewRequest.put("mobileCountryCode", new TableInfo.Column("mobileCountryCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayViewRequest.put("mobileNetworkCode", new TableInfo.Column("mobileNetworkCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayViewRequest.put("deviceNetwork", new TableInfo.Column("deviceNetwork", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayViewRequest.put("cellularGeneration", new TableInfo.Column("cellularGeneration", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayViewRequest.put("cdnDomain", new TableInfo.Column("cdnDomain", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayViewRequest.put("isVpn", new TableInfo.Column("isVpn", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayViewRequest.put("serviceParam", new TableInfo.Column("serviceParam", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayViewRequest.put("serviceArea", new TableInfo.Column("serviceArea", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayViewRequest.put("serviceContentId", new TableInfo.Column("serviceContentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayViewRequest.put("obsId", new TableInfo.Column("obsId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayViewRequest.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayViewRequest.put("marketingCampaignsData", new TableInfo.Column("marketingCampaignsData", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayViewRequest.put("serviceCode", new TableInfo.Column("serviceCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayViewRequest.put("statCollectorVersion", new TableInfo.Column("statCollectorVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayViewRequest.put("videoFeatureType", new TableInfo.Column("videoFeatureType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty foreign-key and index sets: the file must contain no foreign keys on this table.
        // An extra index is tolerated only when the index list cannot be read.
        final HashSet<TableInfo.ForeignKey> _foreignKeysPlayViewRequest = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPlayViewRequest = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPlayViewRequest = new TableInfo("playViewRequest", _columnsPlayViewRequest, _foreignKeysPlayViewRequest, _indicesPlayViewRequest);
        final TableInfo _existingPlayViewRequest = TableInfo.read(db, "playViewRequest");
        // TableInfo.equals compares name, columns, foreign keys and indices. For example, a file
        // whose uuid column allows NULL makes the not-null flags differ, and the open fails.
        if (!_infoPlayViewRequest.equals(_existingPlayViewRequest)) {
          // The message names the entity class and prints both descriptions, which makes the
          // differing column easy to find in the exception text.
          return new RoomOpenHelper.ValidationResult(false, "playViewRequest(com.linecorp.line.videohub.statcollector.impl.data.model.PlayViewRequestInternal).\n"
                  + " Expected:\n" + _infoPlayViewRequest + "\n"
                  + " Found:\n" + _existingPlayViewRequest);
        }
        // Capacity 29 matches the 29 puts that follow.
        final HashMap<String, TableInfo.Column> _columnsWatchTimeRequest = new HashMap<String, TableInfo.Column>(29);
        _columnsWatchTimeRequest.put("localId", new TableInfo.Column("localId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchTimeRequest.put("logVersion", new TableInfo.Column("logVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchTimeRequest.put("trackingId", new TableInfo.Column("trackingId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchTimeRequest.put("playerType", new TableInfo.Column("playerType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchTimeRequest.put("playerVersion", new TableInfo.Column("playerVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchTimeRequest.put("videoHubId", new TableInfo.Column("videoHubId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchTimeRequest.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchTimeRequest.put("deviceModel", new TableInfo.Column("deviceModel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchTimeRequest.put("os", new TableInfo.Column("os", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchTimeRequest.put("osVersion", new TableInfo.Column("osVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchTimeRequest.put("playMode", new TableInfo.Column("playMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchTimeRequest.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchTimeRequest.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchTimeRequest.put("videoHubContentType", new TableInfo.Column("videoHubContentType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchTimeRequest.put("mobileCountryCode", new TableInfo.Column("mobileCountryCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchTimeRequest.put("mobileNetworkCode", new TableInfo.Column("mobileNetworkCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchTimeRequest.put("deviceNetwork", new TableInfo.Column("deviceNetwork", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchTimeRequest.put("cellularGeneration", new TableInfo.Column("cellularGeneration", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchTimeRequest.put("cdnDomain", new TableInfo.Column("cdnDomain", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchTimeRequest.put("isVpn", new TableInfo.Column("isVpn", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchTimeRequest.put("playDataList", new TableInfo.Column("playDataList", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchTimeRequest.put("serviceParam", new TableInfo.Column("serviceParam", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchTimeRequest.put("serviceArea", new TableInfo.Column("serviceArea", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchTimeRequest.put("serviceContentId", new TableInfo.Column("serviceContentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchTimeRequest.put("obsId", new TableInfo.Column("obsId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchTimeRequest.put("marketingCampaignsData", new TableInfo.Column("marketingCampaignsData", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchTimeRequest.put("serviceCode", new TableInfo.Column("serviceCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchTimeRequest.put("statCollectorVersion", new TableInfo.Column("statCollectorVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchTimeRequest.put("videoFeatureType", new TableInfo.Column("videoFeatureType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWatchTimeRequest = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWatchTimeRequest = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWatchTimeRequest = new TableInfo("watchTimeRequest", _columnsWatchTimeRequest, _foreignKeysWatchTimeRequest, _indicesWatchTimeRequest);
        final TableInfo _existingWatchTimeRequest = TableInfo.read(db, "watchTimeRequest");
        if (!_infoWatchTimeRequest.equals(_existingWatchTimeRequest)) {
          return new RoomOpenHelper.ValidationResult(false, "watchTimeRequest(com.linecorp.line.videohub.statcollector.impl.data.model.WatchTimeRequestInternal).\n"
                  + " Expected:\n" + _infoWatchTimeRequest + "\n"
                  + " Found:\n" + _existingWatchTimeRequest);
        }
        // Reached only when both tables match. A null message marks success.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "6184548329d3fe29e89d03c23a24ea98", "34b753843ec00f450750f4412e12d235");
    // The database name comes from the configuration; SupportSQLiteOpenHelper treats a null name
    // as an in-memory database. The callback attached here is what drives creation, migration and
    // validation.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory in the configuration chooses the SQLite implementation. This class only provides
    // the callback and the name.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Empties both request tables in one transaction, then checkpoints and compacts the file.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the configuration allows main-thread queries,
    // because the deletes and VACUUM block.
    super.assertNotMainThread();
    // Getting the writable database may itself trigger creation, migration or validation through
    // the callback above, before any delete runs.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so a failure in the second rolls back the first and
      // neither table is half cleared.
      super.beginTransaction();
      // DELETE without WHERE leaves sqlite_sequence untouched. If the largest localId was 500, the
      // next insert still gets 501.
      _db.execSQL("DELETE FROM `playViewRequest`");
      _db.execSQL("DELETE FROM `watchTimeRequest`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a delete throws, so the transaction always ends. If
      // setTransactionSuccessful was skipped, ending it rolls back.
      super.endTransaction();
      // Forces a full write-ahead-log checkpoint so that the deleted rows leave the log. The
      // returned cursor is only closed, because its result is not needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction. If the caller had already opened an outer
      // transaction, inTransaction stays true here and the file is not compacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // No FTS shadow tables or views exist, so both maps are empty. Observers can listen only to the
  // two request tables.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Observer table names must match the names in the CREATE statements exactly, or registering
    // an observer for them fails.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "playViewRequest","watchTimeRequest");
  }

  // The database declares no DAO, so no DAO requires type converters.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    return _typeConvertersMap;
  }

  // No auto-migration specs are required, so the builder needs none.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns an empty list, so upgrading from a schema older than 4 depends only on migrations in
  // the configuration or on destructive fallback.
  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }
}
