/*
 * Implements GroundChangeDao on a RoomDatabase with the same pattern as the gait mark DAO. Writes
 * go through CoroutinesRoom.execute with the transaction flag set and wrap their statement in
 * begin, commit and end; reads leave the flag cleared. The insert adapter and delete statement are
 * built once and shared. Each read takes a pooled RoomSQLiteQuery, and the Flow keeps its query
 * until its callable is collected. groundAt is the one lookup here that can yield null rather than
 * a value or a list.
 */
package com.caldenor.galloper.storage.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.caldenor.galloper.storage.entities.GroundChangeEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class GroundChangeDao_Impl implements GroundChangeDao {
    private final RoomDatabase __db;
    /**
     * Created once in the constructor; every insert call reuses its compiled INSERT and its bind
     * method.
     */
    private final EntityInsertionAdapter<GroundChangeEntity> __insertionAdapterOfGroundChangeEntity;
    /**
     * Single compiled DELETE shared by all deleteForRide calls; each use pairs acquire with
     * release.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteForRide;

    public GroundChangeDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfGroundChangeEntity = new EntityInsertionAdapter<GroundChangeEntity>(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // An id of 0 goes in as NULL through nullif rather than as a literal 0 key. Any
                // nonzero id is stored as given, and if it clashes, OR ABORT fails the statement
                // with an exception.
                return "INSERT OR ABORT INTO `ground_changes` (`id`,`ride_uuid`,`timestamp`,`ground_type`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement statement,
                    @NonNull final GroundChangeEntity entity) {
                // Positions 1 to 4 must keep the column order of the INSERT text; ground_type is
                // bound as a long and later read back with getInt.
                statement.bindLong(1, entity.getId());
                statement.bindString(2, entity.getRideUuid());
                statement.bindDouble(3, entity.getTimestamp());
                statement.bindLong(4, entity.getGroundType());
            }
        };
        this.__preparedStmtOfDeleteForRide = new SharedSQLiteStatement(__db) {
            @NonNull
            @Override
            public String createQuery() {
                return "DELETE FROM ground_changes WHERE ride_uuid = ?";
            }
        };
    }

    /**
     * Deletes all changes of the ride in its own transaction. When no row matches, nothing happens
     * and no error is raised, since the count from executeUpdateDelete is ignored.
     */
    @Override
    public Object deleteForRide(final String rideUuid, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.Companion.execute(__db, true, new Callable<Unit>() {
            @NonNull
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForRide.acquire();
                int _argIndex = 1;
                _stmt.bindString(_argIndex, rideUuid);
                // Binding happens before this try, and the outer finally returns the shared
                // statement only after endTransaction has committed or rolled back.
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
     * Answers which ground applies at time ts: rows are filtered to the ride and to timestamp <=
     * ts, sorted newest first, and the first is kept. With changes at 0.0 to type 1 and at 30.5 to
     * type 2, ts 10 gives 1, ts 30.5 gives 2 because the bound is inclusive, and ts -1 finds no
     * row and gives null.
     */
    @Override
    public Object groundAt(final String rideUuid, final double ts,
            final Continuation<? super Integer> $completion) {
        final String _sql = "SELECT ground_type FROM ground_changes WHERE ride_uuid = ? AND timestamp <= ? ORDER BY timestamp DESC LIMIT 1";
        // Two argument slots: the ride id at position 1, and ts, bound as a double, at position 2.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindString(_argIndex, rideUuid);
        _argIndex = 2;
        _statement.bindDouble(_argIndex, ts);
        final CancellationSignal _cancellationSignal = new CancellationSignal();
        return CoroutinesRoom.Companion.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
            @Override
            @Nullable
            public Integer call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final Integer _result;
                    if (_cursor.moveToFirst()) {
                        final Integer _tmp;
                        // A NULL ground_type in the matching row also comes back as null, so a
                        // null result alone does not tell an empty match from a stored NULL.
                        if (_cursor.isNull(0)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getInt(0);
                        }
                        _result = _tmp;
                    } else {
                        _result = null;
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
     * Commits only after the adapter returns. If the insert throws, setTransactionSuccessful is
     * skipped, endTransaction rolls back, and the exception propagates to the caller.
     */
    @Override
    public Object insert(final GroundChangeEntity change, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.Companion.execute(__db, true, new Callable<Unit>() {
            @NonNull
            @Override
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    __insertionAdapterOfGroundChangeEntity.insert(change);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Flow<List<GroundChangeEntity>> getForRideFlow(final String rideUuid) {
        final String _sql = "SELECT * FROM ground_changes WHERE ride_uuid = ? ORDER BY timestamp ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindString(_argIndex, rideUuid);
        // Emits a new list each time ground_changes is reported as changed; other tables do not
        // trigger a re-run.
        return CoroutinesRoom.Companion.createFlow(__db, false, new String[] {"ground_changes"}, new Callable<List<GroundChangeEntity>>() {
            @NonNull
            @Override
            public List<GroundChangeEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Columns are found by name, so a missing column throws instead of reading the
                    // wrong index.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfRideUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "ride_uuid");
                    final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
                    final int _cursorIndexOfGroundType = CursorUtil.getColumnIndexOrThrow(_cursor, "ground_type");
                    // An empty result is an empty list, never null.
                    final List<GroundChangeEntity> _result = new ArrayList<GroundChangeEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final GroundChangeEntity _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final String _tmpRideUuid;
                        _tmpRideUuid = _cursor.getString(_cursorIndexOfRideUuid);
                        final double _tmpTimestamp;
                        _tmpTimestamp = _cursor.getDouble(_cursorIndexOfTimestamp);
                        final int _tmpGroundType;
                        _tmpGroundType = _cursor.getInt(_cursorIndexOfGroundType);
                        _item = new GroundChangeEntity(_tmpId,_tmpRideUuid,_tmpTimestamp,_tmpGroundType);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // The statement stays acquired here because each re-run of the Flow queries it
                    // again with the same bound ride id.
                    _cursor.close();
                }
            }

            // Releases the Flow's pooled statement once the callable is garbage collected; until
            // then it is held.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Reads the same rows once; unlike the Flow form, the statement is released in the finally
     * right after this single query.
     */
    @Override
    public Object getForRide(final String rideUuid,
            final Continuation<? super List<GroundChangeEntity>> $completion) {
        final String _sql = "SELECT * FROM ground_changes WHERE ride_uuid = ? ORDER BY timestamp ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindString(_argIndex, rideUuid);
        final CancellationSignal _cancellationSignal = new CancellationSignal();
        return CoroutinesRoom.Companion.execute(__db, false, _cancellationSignal, new Callable<List<GroundChangeEntity>>() {
            @NonNull
            @Override
            public List<GroundChangeEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfRideUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "ride_uuid");
                    final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
                    final int _cursorIndexOfGroundType = CursorUtil.getColumnIndexOrThrow(_cursor, "ground_type");
                    final List<GroundChangeEntity> _result = new ArrayList<GroundChangeEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final GroundChangeEntity _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final String _tmpRideUuid;
                        _tmpRideUuid = _cursor.getString(_cursorIndexOfRideUuid);
                        final double _tmpTimestamp;
                        _tmpTimestamp = _cursor.getDouble(_cursorIndexOfTimestamp);
                        final int _tmpGroundType;
                        _tmpGroundType = _cursor.getInt(_cursorIndexOfGroundType);
                        _item = new GroundChangeEntity(_tmpId,_tmpRideUuid,_tmpTimestamp,_tmpGroundType);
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
     * All four columns map straight to long, String, double and int, so no type converters are
     * required.
     */
    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
