/*
 * Maps MotionValueDao's suspend calls onto SQL over motion_values. Every insert goes through one
 * compiled EntityInsertionAdapter statement, and the per-ride delete goes through a shared
 * statement that is acquired and released around each use. Writes pass true to
 * CoroutinesRoom.execute and wrap their work in begin/end transaction. Reads pass false with a
 * CancellationSignal and release their pooled RoomSQLiteQuery after closing the cursor. Both list
 * reads share __queryList, which turns every row into a MotionValueEntity in timestamp order.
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

import com.caldenor.galloper.storage.entities.MotionValueEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Implementation of MotionValueDao over one RoomDatabase. Writes run inside a transaction; reads
 * are one-shot and release their statement with the cursor.
 */
public final class MotionValueDao_Impl implements MotionValueDao {
    /**
     * The database that all statements and transactions below run against.
     */
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<MotionValueEntity> __insertionAdapterOfMotionValueEntity;
    private final SharedSQLiteStatement __preparedStmtOfDeleteForRide;

    public MotionValueDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        // The INSERT is compiled once and reused for single inserts and for each row of a batch.
        this.__insertionAdapterOfMotionValueEntity = new EntityInsertionAdapter<MotionValueEntity>(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next
                // AUTOINCREMENT id. For example, an entity with id 0 gets a fresh id, while one
                // with id 7 is stored as 7 and aborts if 7 already exists. OR ABORT makes any
                // conflict throw and undo this statement.
                return "INSERT OR ABORT INTO `motion_values` (`id`,`ride_uuid`,`timestamp`,`ax`,`ay`,`az`,`gx`,`gy`,`gz`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement statement,
                    @NonNull final MotionValueEntity entity) {
                // Binding positions 1 to 9 must follow the column order in createQuery exactly;
                // swapping two lines would store values in the wrong columns.
                statement.bindLong(1, entity.getId());
                statement.bindString(2, entity.getRideUuid());
                statement.bindDouble(3, entity.getTimestamp());
                statement.bindDouble(4, entity.getAx());
                statement.bindDouble(5, entity.getAy());
                statement.bindDouble(6, entity.getAz());
                statement.bindDouble(7, entity.getGx());
                statement.bindDouble(8, entity.getGy());
                statement.bindDouble(9, entity.getGz());
            }
        };
        // A shared statement is compiled once and handed to one caller at a time; callers must
        // release it after each acquire.
        this.__preparedStmtOfDeleteForRide = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                return "DELETE FROM motion_values WHERE ride_uuid = ?";
            }
        };
    }

    @Override
    public Object insert(final MotionValueEntity motionValue, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.Companion.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                // If the insert throws, setTransactionSuccessful is skipped, so endTransaction
                // rolls the insert back.
                __db.beginTransaction();
                try {
                    __insertionAdapterOfMotionValueEntity.insert(motionValue);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object insertBatch(final List<MotionValueEntity> motionValues,
            final Continuation<? super Unit> $completion) {
        // One transaction for the whole batch, so a failing row rolls back the entire batch.
        return CoroutinesRoom.Companion.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    // Binds and executes the same compiled statement once per list element. An
                    // empty list inserts nothing and commits an empty transaction.
                    __insertionAdapterOfMotionValueEntity.insert(motionValues);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object getForRide(final String rideUuid,
            final Continuation<? super List<MotionValueEntity>> $completion) {
        // Sorting by timestamp within one ride matches the (ride_uuid, timestamp) index.
        final String _sql = "SELECT * FROM motion_values WHERE ride_uuid = ? ORDER BY timestamp ASC";
        // The pooled query has one argument slot; __queryList releases it after reading the rows.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindString(_argIndex, rideUuid);
        return __queryList(_statement, $completion);
    }

    @Override
    public Object getForRideDownsampled(final String rideUuid, final int step,
            final Continuation<? super List<MotionValueEntity>> $completion) {
        // Keeps only rows whose id is a multiple of step. For example, step 5 keeps ids 5, 10, 15
        // and so on. Ids are counted across the whole table, so which of a ride's samples survive
        // depends on where its id range starts. A step of 0 yields no rows, because SQLite's x % 0
        // is NULL.
        final String _sql = "SELECT * FROM motion_values WHERE ride_uuid = ? AND id % ? = 0 ORDER BY timestamp ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindString(_argIndex, rideUuid);
        _argIndex = 2;
        // The int step is bound as a long into the second slot.
        _statement.bindLong(_argIndex, step);
        return __queryList(_statement, $completion);
    }

    @Override
    public Object deleteForRide(final String rideUuid, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.Companion.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                // The outer finally releases the shared statement even when the delete fails, so
                // later calls can acquire it again.
                final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForRide.acquire();
                int _argIndex = 1;
                _stmt.bindString(_argIndex, rideUuid);
                try {
                    __db.beginTransaction();
                    try {
                        // Removes every sample of the ride; an unknown ride_uuid deletes nothing
                        // and still commits.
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

    @Override
    public Object countForRide(final String rideUuid, final Continuation<? super Integer> $completion) {
        final String _sql = "SELECT COUNT(*) FROM motion_values WHERE ride_uuid = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindString(_argIndex, rideUuid);
        // The signal lets coroutine cancellation stop the query while it runs.
        final CancellationSignal _cancellationSignal = new CancellationSignal();
        return CoroutinesRoom.Companion.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
            @Override
            @NonNull
            public Integer call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final Integer _result;
                    // COUNT(*) returns exactly one row, so the else branch yielding 0 only guards
                    // against an empty cursor.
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
                    // The pooled query is returned only after the cursor that used it is closed.
                    _statement.release();
                }
            }
        }, $completion);
    }

    /** Runs a one-shot SELECT * over motion_values and maps every row to an entity. */
    private Object __queryList(final RoomSQLiteQuery _statement,
            final Continuation<? super List<MotionValueEntity>> $completion) {
        final CancellationSignal _cancellationSignal = new CancellationSignal();
        return CoroutinesRoom.Companion.execute(__db, false, _cancellationSignal, new Callable<List<MotionValueEntity>>() {
            @Override
            @NonNull
            public List<MotionValueEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Column positions are looked up by name once per query, so the SELECT *
                    // column order does not matter. A missing column throws before any row is
                    // read.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfRideUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "ride_uuid");
                    final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
                    final int _cursorIndexOfAx = CursorUtil.getColumnIndexOrThrow(_cursor, "ax");
                    final int _cursorIndexOfAy = CursorUtil.getColumnIndexOrThrow(_cursor, "ay");
                    final int _cursorIndexOfAz = CursorUtil.getColumnIndexOrThrow(_cursor, "az");
                    final int _cursorIndexOfGx = CursorUtil.getColumnIndexOrThrow(_cursor, "gx");
                    final int _cursorIndexOfGy = CursorUtil.getColumnIndexOrThrow(_cursor, "gy");
                    final int _cursorIndexOfGz = CursorUtil.getColumnIndexOrThrow(_cursor, "gz");
                    // The list is pre-sized to the cursor's row count, and rows are added in the
                    // SQL's timestamp order.
                    final List<MotionValueEntity> _result = new ArrayList<MotionValueEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        _result.add(new MotionValueEntity(
                                _cursor.getLong(_cursorIndexOfId),
                                _cursor.getString(_cursorIndexOfRideUuid),
                                _cursor.getDouble(_cursorIndexOfTimestamp),
                                _cursor.getDouble(_cursorIndexOfAx),
                                _cursor.getDouble(_cursorIndexOfAy),
                                _cursor.getDouble(_cursorIndexOfAz),
                                _cursor.getDouble(_cursorIndexOfGx),
                                _cursor.getDouble(_cursorIndexOfGy),
                                _cursor.getDouble(_cursorIndexOfGz)));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        // All columns are primitives or strings, so this DAO needs no type converters.
        return Collections.emptyList();
    }
}
