/*
 * Implements GaitMarkDao against a RoomDatabase. Writes run through CoroutinesRoom.execute with
 * its transaction flag set, and each one opens, commits and ends its own transaction; reads run
 * with the flag cleared. The insert adapter and the delete statement are created once in the
 * constructor and reused. Each read acquires a pooled RoomSQLiteQuery and releases it after use,
 * except the Flow's query, which is kept for as long as the Flow's callable lives. Both list reads
 * map each row to a GaitMarkEntity by looking up the four columns by name.
 */
package com.caldenor.galloper.storage.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.caldenor.galloper.storage.entities.GaitMarkEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class GaitMarkDao_Impl implements GaitMarkDao {
    private final RoomDatabase __db;
    /**
     * Built once and reused for every insert; its SQL comes from createQuery and its values from
     * bind.
     */
    private final EntityInsertionAdapter<GaitMarkEntity> __insertionAdapterOfGaitMarkEntity;
    /**
     * Holds one compiled DELETE that all deleteForRide calls share, so each use must pair acquire
     * with release.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteForRide;

    public GaitMarkDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfGaitMarkEntity = new EntityInsertionAdapter<GaitMarkEntity>(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // nullif turns an id of 0 into NULL, so an entity that has not been stored yet
                // does not write a literal 0 as its key. Any other id is written as given, and a
                // clash makes OR ABORT fail the statement with an exception.
                return "INSERT OR ABORT INTO `gait_marks` (`id`,`ride_uuid`,`timestamp`,`gait`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement statement,
                    @NonNull final GaitMarkEntity entity) {
                // Bind positions 1 to 4 follow the column list in the INSERT above; reordering one
                // without the other stores values in the wrong columns.
                statement.bindLong(1, entity.getId());
                statement.bindString(2, entity.getRideUuid());
                statement.bindDouble(3, entity.getTimestamp());
                // getGait is bound as a long here and read back with getInt in the queries below.
                statement.bindLong(4, entity.getGait());
            }
        };
        this.__preparedStmtOfDeleteForRide = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                return "DELETE FROM gait_marks WHERE ride_uuid = ?";
            }
        };
    }

    /**
     * Runs the insert inside an explicit transaction. The commit flag is set only after the
     * adapter returns, so if the insert throws, endTransaction rolls back and the exception
     * reaches the caller of this suspend call.
     */
    @Override
    public Object insert(final GaitMarkEntity mark, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.Companion.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    __insertionAdapterOfGaitMarkEntity.insert(mark);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Flow<List<GaitMarkEntity>> getForRideFlow(final String rideUuid) {
        final String _sql = "SELECT * FROM gait_marks WHERE ride_uuid = ? ORDER BY timestamp ASC";
        // Takes a pooled statement with room for one argument, which is filled with the ride id
        // before the Flow is built.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindString(_argIndex, rideUuid);
        // Re-runs the callable each time gait_marks is reported as changed and emits the new list;
        // only that table is watched, and the query does not run in a transaction.
        return CoroutinesRoom.Companion.createFlow(__db, false, new String[] {"gait_marks"}, new Callable<List<GaitMarkEntity>>() {
            @Override
            @NonNull
            public List<GaitMarkEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfRideUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "ride_uuid");
                    final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
                    final int _cursorIndexOfGait = CursorUtil.getColumnIndexOrThrow(_cursor, "gait");
                    // A ride with no marks gives an empty list, not null; the list is sized from
                    // the row count up front.
                    final List<GaitMarkEntity> _result = new ArrayList<GaitMarkEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final GaitMarkEntity _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final String _tmpRideUuid;
                        _tmpRideUuid = _cursor.getString(_cursorIndexOfRideUuid);
                        final double _tmpTimestamp;
                        _tmpTimestamp = _cursor.getDouble(_cursorIndexOfTimestamp);
                        final int _tmpGait;
                        _tmpGait = _cursor.getInt(_cursorIndexOfGait);
                        _item = new GaitMarkEntity(_tmpId,_tmpRideUuid,_tmpTimestamp,_tmpGait);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed here, because the same bound statement is queried
                    // again on every emission.
                    _cursor.close();
                }
            }

            // Returns the statement to the pool once the callable is garbage collected; this is
            // the only point where the Flow's statement is released.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * One-shot form of getForRideFlow with the same SQL and row mapping; its statement is released
     * in the finally as soon as the single read ends.
     */
    @Override
    public Object getForRide(final String rideUuid,
            final Continuation<? super List<GaitMarkEntity>> $completion) {
        final String _sql = "SELECT * FROM gait_marks WHERE ride_uuid = ? ORDER BY timestamp ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindString(_argIndex, rideUuid);
        final CancellationSignal _cancellationSignal = new CancellationSignal();
        return CoroutinesRoom.Companion.execute(__db, false, _cancellationSignal, new Callable<List<GaitMarkEntity>>() {
            @Override
            @NonNull
            public List<GaitMarkEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfRideUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "ride_uuid");
                    final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
                    final int _cursorIndexOfGait = CursorUtil.getColumnIndexOrThrow(_cursor, "gait");
                    final List<GaitMarkEntity> _result = new ArrayList<GaitMarkEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final GaitMarkEntity _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final String _tmpRideUuid;
                        _tmpRideUuid = _cursor.getString(_cursorIndexOfRideUuid);
                        final double _tmpTimestamp;
                        _tmpTimestamp = _cursor.getDouble(_cursorIndexOfTimestamp);
                        final int _tmpGait;
                        _tmpGait = _cursor.getInt(_cursorIndexOfGait);
                        _item = new GaitMarkEntity(_tmpId,_tmpRideUuid,_tmpTimestamp,_tmpGait);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    /**
     * COUNT(*) yields one row even for a ride with no marks, so an unknown ride id gives 0. The
     * else branch also returns 0 if the cursor is empty.
     */
    @Override
    public Object countForRide(final String rideUuid, final Continuation<? super Integer> $completion) {
        final String _sql = "SELECT COUNT(*) FROM gait_marks WHERE ride_uuid = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindString(_argIndex, rideUuid);
        final CancellationSignal _cancellationSignal = new CancellationSignal();
        return CoroutinesRoom.Companion.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
            @Override
            @NonNull
            public Integer call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final Integer _result;
                    if (_cursor.moveToFirst()) {
                        final int _tmp;
                        _tmp = _cursor.getInt(0);
                        _result = _tmp;
                    } else {
                        _result = 0;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    /**
     * Removes every mark of the ride. A ride with none is not an error, and the affected-row count
     * from executeUpdateDelete is discarded.
     */
    @Override
    public Object deleteForRide(final String rideUuid, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.Companion.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForRide.acquire();
                int _argIndex = 1;
                _stmt.bindString(_argIndex, rideUuid);
                // The outer finally hands the shared statement back even when the transaction
                // throws, after endTransaction has committed or rolled back.
                try {
                    __db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    __preparedStmtOfDeleteForRide.release(_stmt);
                }
            }
        }, $completion);
    }

    /**
     * The entity's columns are read and bound directly as long, String, double and int, so no type
     * converters are listed.
     */
    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
