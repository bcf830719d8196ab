/*
 * Sets up SQLite storage for one `shared_data` table, keyed by `data_key` text and holding a BLOB
 * value and a source package name. Method l builds a callback whose overrides create the schema,
 * drop it, pass the database to each entry of j, and check the live table against the expected
 * columns. It then hands that callback, together with configuration fields, to a factory taken
 * from the configuration. The other overrides return no migrations and no specs, a table tracker
 * over the single table, and the converters needed by SharedDataDao.
 */
package jp.co.zalrorex.lysharedstorage.datasource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import o7.w_2;

import shareddata.SharedDataDao;
import shareddata.SharedDataDao_Impl;

import u7.o_2;

public final class SharedDataDatabase_Impl extends SharedDataDatabase {

    @Override
    public z7.d_2 l(o7.c_2 configuration) {
        // The second hash string passed after this anonymous class is the same literal that a()
        // writes into room_master_table.
        final w_2 _openCallback = new w_2(configuration, new w_2.b_2(1) {
            @Override
            public void a(z7.c_2 _db) {
                // data_key is the primary key, so a second row with an existing key conflicts
                // instead of being added, and all three columns reject NULL.
                _db.s("CREATE TABLE IF NOT EXISTS `shared_data` (`data_key` TEXT NOT NULL, `raw_value` BLOB NOT NULL, `from_package_name` TEXT NOT NULL, PRIMARY KEY(`data_key`))");
                _db.s("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE on the fixed id 42 means repeated runs leave one row holding
                // the identity string.
                _db.s("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '654f6ccf8b55c1d61fe24fa25be3fd89')");
            }

            @Override
            public void b(z7.c_2 _db) {
                _db.s("DROP TABLE IF EXISTS `shared_data`");
                // j may be null, so every loop over it is guarded, and the entries are called in
                // list order.
                if (SharedDataDatabase_Impl.this.j != null) {
                    for (int _i = 0, _size = SharedDataDatabase_Impl.this.j.size(); _i < _size; _i++) {
                        SharedDataDatabase_Impl.this.j.get(_i).d(_db);
                    }
                }
            }

            @Override
            public void c(z7.c_2 _db) {
                if (SharedDataDatabase_Impl.this.j != null) {
                    for (int _i = 0, _size = SharedDataDatabase_Impl.this.j.size(); _i < _size; _i++) {
                        SharedDataDatabase_Impl.this.j.get(_i).b(_db);
                    }
                }
            }

            @Override
            public void d(z7.c_2 _db) {
                // The database is stored in field a before B runs and before any entry of j sees
                // it.
                SharedDataDatabase_Impl.this.a = _db;
                SharedDataDatabase_Impl.this.B(_db);
                if (SharedDataDatabase_Impl.this.j != null) {
                    for (int _i = 0, _size = SharedDataDatabase_Impl.this.j.size(); _i < _size; _i++) {
                        SharedDataDatabase_Impl.this.j.get(_i).f(_db);
                    }
                }
            }

            @Override
            public void e(z7.c_2 _db) {
            }

            @Override
            public void f(z7.c_2 _db) {
                u7.a_2.b(_db);
            }

            @Override
            public w_2.c_2 g(z7.c_2 _db) {
                // Each expected column records its name, type, NOT NULL flag and primary key
                // position, so data_key gets position 1 and the other two columns get 0.
                final HashMap<String, o_2.a_2> _columnsSharedData = new HashMap<String, o_2.a_2>(3);
                _columnsSharedData.put("data_key", new o_2.a_2("data_key", "TEXT", true, 1, null, 1));
                _columnsSharedData.put("raw_value", new o_2.a_2("raw_value", "BLOB", true, 0, null, 1));
                _columnsSharedData.put("from_package_name", new o_2.a_2("from_package_name", "TEXT", true, 0, null, 1));
                final HashSet<o_2.c_2> _foreignKeysSharedData = new HashSet<o_2.c_2>(0);
                final HashSet<o_2.d_2> _indicesSharedData = new HashSet<o_2.d_2>(0);
                final o_2 _infoSharedData = new o_2("shared_data", _columnsSharedData, _foreignKeysSharedData, _indicesSharedData);
                // The table as it exists on disk is read back and compared with the expected
                // description. Any difference yields a failed result whose message prints both
                // descriptions.
                final o_2 _existingSharedData = o_2.b(_db, "shared_data");
                if (!_infoSharedData.equals(_existingSharedData)) {
                    return new w_2.c_2(false, "shared_data(jp.co.zalrorex.lysharedstorage.datasource.SharedData).\n Expected:\n" + _infoSharedData + "\n Found:\n" + _existingSharedData);
                }
                return new w_2.c_2(true, null);
            }
        }, "654f6ccf8b55c1d61fe24fa25be3fd89", "468d27b11e802d9c8fba1c8557424b95");
        // The builder takes configuration.a, then configuration.b, then the callback, so the
        // helper opens with the callback defined above.
        final z7.d_2.b_2 _sqliteConfig = z7.d_2.b_2.a(configuration.a).c(configuration.b).b(_openCallback).a();
        final z7.d_2 _helper = configuration.c.a(_sqliteConfig);
        return _helper;
    }

    @Override
    public androidx.room.c_2 j() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // There are no shadow tables or views, so only shared_data is tracked.
        return new androidx.room.c_2(this, _shadowTablesMap, _viewTables, "shared_data");
    }

    @Override
    public List<s7.a_2> m(Map<Class<Object>, Object> autoMigrationSpecs) {
        // An empty list is returned whatever specs are passed in.
        return new ArrayList<s7.a_2>();
    }

    @Override
    public Set<Class<Object>> s() {
        return new HashSet<Class<Object>>();
    }

    // Type converters required by each DAO
    @Override
    public Map<Class<?>, List<Class<?>>> v() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // SharedDataDao is the only DAO registered, and its converter list comes from the static
        // method of its implementation.
        _typeConvertersMap.put(SharedDataDao.class, SharedDataDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }
}
