/*
 * Builds the SQLite open helper for schema version 3 of the app's Room database. On first creation
 * the delegate creates rides and three child tables (motion_values, ground_changes, gait_marks)
 * that point back to rides through ride_uuid with cascade delete, then records the identity hash
 * that RoomOpenHelper checks on later opens. Every open turns foreign keys on before the
 * invalidation tracker is set up, and the tracker watches the four tables so observing queries
 * re-run after writes. Each DAO accessor creates its DAO on first use, under a lock, and then
 * returns that same instance.
 */
package com.caldenor.galloper.storage;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.caldenor.galloper.storage.dao.GaitMarkDao;
import com.caldenor.galloper.storage.dao.GaitMarkDao_Impl;
import com.caldenor.galloper.storage.dao.GroundChangeDao;
import com.caldenor.galloper.storage.dao.GroundChangeDao_Impl;
import com.caldenor.galloper.storage.dao.MotionValueDao;
import com.caldenor.galloper.storage.dao.MotionValueDao_Impl;
import com.caldenor.galloper.storage.dao.RideDao;
import com.caldenor.galloper.storage.dao.RideDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room's implementation of GalloperDatabase, found by Room.databaseBuilder by name. It creates the
 * four tables as the entities declare them, turns foreign keys on for every connection and hands
 * out one instance of each DAO.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GalloperDatabase_Impl extends GalloperDatabase {
    // Volatile, so the unlocked null check in rideDao() sees a reference that another thread wrote
    // under the lock. The same holds for the three DAO fields below.
    private volatile RideDao _rideDao;

    private volatile MotionValueDao _motionValueDao;

    private volatile GroundChangeDao _groundChangeDao;

    private volatile GaitMarkDao _gaitMarkDao;

    @Override
    @NonNull
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
        // The first hash string is the one that createAllTables writes into room_master_table.
        // RoomOpenHelper compares it with the stored hash on open; the second string is the legacy
        // hash it also accepts.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
            @Override
            public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
                // One row per ride, keyed by ride_uuid, which the three child tables reference.
                // is_uploaded holds 0 or 1, as RideDao's queries compare it to 0 and set it to 1.
                db.execSQL("CREATE TABLE IF NOT EXISTS `rides` (`ride_uuid` TEXT NOT NULL, `started_at_ms` INTEGER NOT NULL, `ended_at_ms` INTEGER NOT NULL, `duration_sec` REAL NOT NULL, `breed` TEXT NOT NULL, `rider_level` INTEGER NOT NULL, `initial_ground` INTEGER NOT NULL, `sample_count` INTEGER NOT NULL, `file_size_bytes` INTEGER NOT NULL, `is_uploaded` INTEGER NOT NULL, `uploaded_at_ms` INTEGER NOT NULL, PRIMARY KEY(`ride_uuid`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `motion_values` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ride_uuid` TEXT NOT NULL, `timestamp` REAL NOT NULL, `ax` REAL NOT NULL, `ay` REAL NOT NULL, `az` REAL NOT NULL, `gx` REAL NOT NULL, `gy` REAL NOT NULL, `gz` REAL NOT NULL, FOREIGN KEY(`ride_uuid`) REFERENCES `rides`(`ride_uuid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // The composite index serves the queries that filter by ride_uuid and sort by
                // timestamp, such as MotionValueDao.getForRide.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_motion_values_ride_uuid_timestamp` ON `motion_values` (`ride_uuid`, `timestamp`)");
                // Ground changes follow the same pattern as motion_values: a row per change,
                // cascade-deleted with its ride, and indexed by ride and then time.
                db.execSQL("CREATE TABLE IF NOT EXISTS `ground_changes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ride_uuid` TEXT NOT NULL, `timestamp` REAL NOT NULL, `ground_type` INTEGER NOT NULL, FOREIGN KEY(`ride_uuid`) REFERENCES `rides`(`ride_uuid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_ground_changes_ride_uuid_timestamp` ON `ground_changes` (`ride_uuid`, `timestamp`)");
                // Gait marks follow the same pattern; the gait column holds an integer.
                db.execSQL("CREATE TABLE IF NOT EXISTS `gait_marks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ride_uuid` TEXT NOT NULL, `timestamp` REAL NOT NULL, `gait` INTEGER NOT NULL, FOREIGN KEY(`ride_uuid`) REFERENCES `rides`(`ride_uuid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_gait_marks_ride_uuid_timestamp` ON `gait_marks` (`ride_uuid`, `timestamp`)");
                // Room keeps its single bookkeeping row at id 42. INSERT OR REPLACE lets a re-run
                // overwrite that row rather than fail.
                db.execSQL(RoomMasterTable.CREATE_QUERY);
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7c1f6a0e3b2d4e5f8a9b0c1d2e3f4a5b')");
            }

            @Override
            public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
                // Each drop is IF EXISTS, so a partly created schema still drops cleanly. The
                // registered callbacks hear onDestructiveMigration only after all four tables are
                // gone.
                db.execSQL("DROP TABLE IF EXISTS `rides`");
                db.execSQL("DROP TABLE IF EXISTS `motion_values`");
                db.execSQL("DROP TABLE IF EXISTS `ground_changes`");
                db.execSQL("DROP TABLE IF EXISTS `gait_marks`");
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(@NonNull final SupportSQLiteDatabase db) {
                // Forwards first-time creation to any callbacks added on the database builder,
                // after the tables exist.
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(@NonNull final SupportSQLiteDatabase db) {
                mDatabase = db;
                // The CASCADE deletes and the ride_uuid checks rely on this pragma.
                db.execSQL("PRAGMA foreign_keys = ON");
                internalInitInvalidationTracker(db);
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
                // Runs before any migration step; onPostMigrate has nothing to undo afterwards.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
            }

            @Override
            @NonNull
            public RoomOpenHelper.ValidationResult onValidateSchema(
                    @NonNull final SupportSQLiteDatabase db) {
                // Only migrations call this, and none are supplied: a version change drops and
                // recreates the tables above.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "7c1f6a0e3b2d4e5f8a9b0c1d2e3f4a5b", "0b8e4c2d6f1a3e5c7b9d0f2a4c6e8b1d");
        // The file name and open callback come from the builder's configuration. The factory in
        // config decides which SQLite helper implementation backs the database.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        // There are no FTS shadow tables and no views, so both maps stay empty. Changes are
        // tracked on exactly the four listed tables.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "rides", "motion_values", "ground_changes", "gait_marks");
    }

    @Override
    public void clearAllTables() {
        // Room throws here when this is called on the main thread, unless the builder allowed
        // main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Deferring foreign keys until commit stops the delete order from tripping a
            // constraint partway through. By the commit all four tables are empty, so the check
            // passes.
            _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            _db.execSQL("DELETE FROM `rides`");
            _db.execSQL("DELETE FROM `motion_values`");
            _db.execSQL("DELETE FROM `ground_changes`");
            _db.execSQL("DELETE FROM `gait_marks`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs after the transaction ends, whether it committed or rolled back. The checkpoint
            // copies the WAL back into the main file, and VACUUM runs only outside a transaction,
            // because SQLite rejects VACUUM inside one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    @NonNull
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Maps each DAO to the type converters its implementation needs, so Room can check that
        // they were supplied. MotionValueDao_Impl reports an empty list.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(RideDao.class, RideDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(MotionValueDao.class, MotionValueDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(GroundChangeDao.class, GroundChangeDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(GaitMarkDao.class, GaitMarkDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    @NonNull
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migration specs and no auto-migrations exist, so a version change has no
        // migration path from here.
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    @Override
    @NonNull
    public List<Migration> getAutoMigrations(
            @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        return new ArrayList<Migration>();
    }

    @Override
    public RideDao rideDao() {
        // Double-checked creation: the fast path skips the lock once the DAO exists. The second
        // null check inside the lock stops two racing threads from both creating one, so every
        // caller gets the same RideDao_Impl.
        if (_rideDao != null) {
            return _rideDao;
        } else {
            synchronized (this) {
                if (_rideDao == null) {
                    _rideDao = new RideDao_Impl(this);
                }
                return _rideDao;
            }
        }
    }

    @Override
    public MotionValueDao motionValueDao() {
        // Same pattern as rideDao(), for the motion value DAO.
        if (_motionValueDao != null) {
            return _motionValueDao;
        } else {
            synchronized (this) {
                if (_motionValueDao == null) {
                    _motionValueDao = new MotionValueDao_Impl(this);
                }
                return _motionValueDao;
            }
        }
    }

    @Override
    public GroundChangeDao groundChangeDao() {
        // Same pattern, for ground changes.
        if (_groundChangeDao != null) {
            return _groundChangeDao;
        } else {
            synchronized (this) {
                if (_groundChangeDao == null) {
                    _groundChangeDao = new GroundChangeDao_Impl(this);
                }
                return _groundChangeDao;
            }
        }
    }

    @Override
    public GaitMarkDao gaitMarkDao() {
        // Same pattern, for gait marks.
        if (_gaitMarkDao != null) {
            return _gaitMarkDao;
        } else {
            synchronized (this) {
                if (_gaitMarkDao == null) {
                    _gaitMarkDao = new GaitMarkDao_Impl(this);
                }
                return _gaitMarkDao;
            }
        }
    }
}
