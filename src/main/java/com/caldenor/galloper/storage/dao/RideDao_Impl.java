/*
 * Implements RideDao against a Room database, mapping RideEntity objects to and from the eleven
 * columns of the rides table. All writes (full-row insert or update, plus partial updates that
 * finalize a ride, record its file size, mark it uploaded or delete it) run through
 * CoroutinesRoom.execute inside a database transaction. Reads run the same way, except the two
 * Flow methods, which re-run their query whenever the rides table changes. A ride moves through
 * the queries in order: inserted, finalized with a positive ended_at_ms, then listed as pending
 * until markUploaded sets is_uploaded to 1.
 */
package com.caldenor.galloper.storage.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.caldenor.galloper.storage.entities.RideEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Each suspend-style method takes a Continuation and returns Object, which under the Kotlin
 * coroutine convention is either the finished result or the suspension marker. The Flow methods
 * return at once and run their query only when the flow is collected.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RideDao_Impl implements RideDao {
  // Shared by every adapter, prepared statement and query below. All transactions and cursors are
  // opened on this database.
  private final RoomDatabase __db;

  // Writes a whole RideEntity as one row. Its SQL and binding order are fixed once, in the
  // constructor.
  private final EntityInsertionAdapter<RideEntity> __insertionAdapterOfRideEntity;

  // Rewrites every column of the row whose ride_uuid matches the entity's own uuid.
  private final EntityDeletionOrUpdateAdapter<RideEntity> __updateAdapterOfRideEntity;

  // Compiled once and reused through acquire and release. Each of the four SharedSQLiteStatement
  // fields backs exactly one partial-update or delete method.
  private final SharedSQLiteStatement __preparedStmtOfFinalizeRide;

  private final SharedSQLiteStatement __preparedStmtOfSetFileSize;

  private final SharedSQLiteStatement __preparedStmtOfMarkUploaded;

  private final SharedSQLiteStatement __preparedStmtOfDeleteRide;

  // Builds all adapters and shared statements up front so that each DAO call only binds values and
  // runs them. Nothing touches the database here, because createQuery is called later, when a
  // statement is first needed.
  public RideDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRideEntity = new EntityInsertionAdapter<RideEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // With OR REPLACE, a row that clashes with the new one on a uniqueness constraint is
        // deleted and replaced instead of making the insert fail. This makes insertRide usable as
        // an upsert, as far as the table's constraints allow.
        return "INSERT OR REPLACE INTO `rides` (`ride_uuid`,`started_at_ms`,`ended_at_ms`,`duration_sec`,`breed`,`rider_level`,`initial_ground`,`sample_count`,`file_size_bytes`,`is_uploaded`,`uploaded_at_ms`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final RideEntity entity) {
        // Placeholder indexes are 1-based and must follow the column list in createQuery exactly.
        // Reordering either side without the other would write values into the wrong columns.
        statement.bindString(1, entity.getRideUuid());
        statement.bindLong(2, entity.getStartedAtMs());
        statement.bindLong(3, entity.getEndedAtMs());
        statement.bindDouble(4, entity.getDurationSec());
        statement.bindString(5, entity.getBreed());
        statement.bindLong(6, entity.getRiderLevel());
        statement.bindLong(7, entity.getInitialGround());
        statement.bindLong(8, entity.getSampleCount());
        statement.bindLong(9, entity.getFileSizeBytes());
        // The flag is stored as an integer, 1 for true and 0 for false, because SQLite has no
        // boolean type. The read paths turn it back with != 0, and the pending-upload queries
        // filter on is_uploaded = 0.
        final int _tmp = entity.isUploaded() ? 1 : 0;
        statement.bindLong(10, _tmp);
        statement.bindLong(11, entity.getUploadedAtMs());
      }
    };
    this.__updateAdapterOfRideEntity = new EntityDeletionOrUpdateAdapter<RideEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // With OR ABORT, a constraint violation stops this statement with an exception, which then
        // rolls back the surrounding transaction in updateRide. If no row matches the WHERE
        // clause, nothing changes and no error is raised.
        return "UPDATE OR ABORT `rides` SET `ride_uuid` = ?,`started_at_ms` = ?,`ended_at_ms` = ?,`duration_sec` = ?,`breed` = ?,`rider_level` = ?,`initial_ground` = ?,`sample_count` = ?,`file_size_bytes` = ?,`is_uploaded` = ?,`uploaded_at_ms` = ? WHERE `ride_uuid` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final RideEntity entity) {
        statement.bindString(1, entity.getRideUuid());
        statement.bindLong(2, entity.getStartedAtMs());
        statement.bindLong(3, entity.getEndedAtMs());
        statement.bindDouble(4, entity.getDurationSec());
        statement.bindString(5, entity.getBreed());
        statement.bindLong(6, entity.getRiderLevel());
        statement.bindLong(7, entity.getInitialGround());
        statement.bindLong(8, entity.getSampleCount());
        statement.bindLong(9, entity.getFileSizeBytes());
        final int _tmp = entity.isUploaded() ? 1 : 0;
        statement.bindLong(10, _tmp);
        statement.bindLong(11, entity.getUploadedAtMs());
        // The twelfth placeholder is the WHERE key, bound to the same uuid as column 1. So the row
        // is found by its current uuid and keeps that uuid.
        statement.bindString(12, entity.getRideUuid());
      }
    };
    this.__preparedStmtOfFinalizeRide = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Fills in the end-of-ride values on an existing row. Once ended_at_ms is positive, the
        // row starts to match the completed and pending-upload queries, which all require
        // ended_at_ms > 0.
        final String _query = "UPDATE rides SET ended_at_ms = ?, duration_sec = ?, sample_count = ? WHERE ride_uuid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetFileSize = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Updates only the size column, leaving the timing and upload state of the ride as they
        // were.
        final String _query = "UPDATE rides SET file_size_bytes = ? WHERE ride_uuid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkUploaded = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Sets the flag to the literal 1 and stores the given time in one statement, so both
        // change together. From then on the row no longer matches is_uploaded = 0 in the pending
        // queries.
        final String _query = "UPDATE rides SET is_uploaded = 1, uploaded_at_ms = ? WHERE ride_uuid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteRide = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes the row for one uuid. If no row has that uuid, it removes nothing and raises no
        // error.
        final String _query = "DELETE FROM rides WHERE ride_uuid = ?";
        return _query;
      }
    };
  }

  // Returns an empty list because every column maps to a String, long, int, double or boolean that
  // binds directly, so no type converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Runs on Room's transaction dispatcher, chosen by the true argument. The insert runs inside an
  // explicit transaction so that it commits as a whole.
  @Override
  public Object insertRide(final RideEntity ride, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.Companion.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // If the insert throws, setTransactionSuccessful is skipped and endTransaction in the
        // finally block rolls back. The exception then reaches the calling coroutine.
        __db.beginTransaction();
        try {
          __insertionAdapterOfRideEntity.insert(ride);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Runs the full-row update inside a transaction on the transaction dispatcher. It finishes with
  // Unit whether one row matched or none did.
  @Override
  public Object updateRide(final RideEntity ride, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.Companion.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds the entity through the adapter's bind method and runs the UPDATE once for
          // this entity.
          __updateAdapterOfRideEntity.handle(ride);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Stores the ride's end time, duration and sample count in one UPDATE. Example:
  // finalizeRide("r1", 5000, 4.5, 90) sets ended_at_ms 5000, duration_sec 4.5 and sample_count 90
  // on row r1, after which r1 appears in getAllCompletedRides.
  @Override
  public Object finalizeRide(final String rideUuid, final long endedAtMs, final double durationSec,
      final int sampleCount, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.Companion.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The shared statement is acquired and its values bound before the transaction opens.
        // Placeholder order must match the SQL: end time, duration, count, then the uuid in the
        // WHERE clause.
        final SupportSQLiteStatement _stmt = __preparedStmtOfFinalizeRide.acquire();
        _stmt.bindLong(1, endedAtMs);
        _stmt.bindDouble(2, durationSec);
        _stmt.bindLong(3, sampleCount);
        _stmt.bindString(4, rideUuid);
        // The outer try makes sure the statement goes back to its owner whether the update commits
        // or throws. The inner try commits only when executeUpdateDelete returns normally.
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
          // Release must come after the transaction ends, because the statement may be handed out
          // again on the next acquire.
          __preparedStmtOfFinalizeRide.release(_stmt);
        }
      }
    }, continuation);
  }

  // Records a ride's file size with the same acquire, bind, transaction and release pattern as
  // finalizeRide. A uuid with no row leaves the table unchanged.
  @Override
  public Object setFileSize(final String rideUuid, final long sizeBytes,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.Companion.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetFileSize.acquire();
        _stmt.bindLong(1, sizeBytes);
        _stmt.bindString(2, rideUuid);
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
          __preparedStmtOfSetFileSize.release(_stmt);
        }
      }
    }, continuation);
  }

  // Marks one ride as uploaded at the given time. It then drops out of getPendingUploadRides and
  // getPendingUploadUuids, but stays in the completed-ride queries.
  @Override
  public Object markUploaded(final String rideUuid, final long uploadedAtMs,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.Companion.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkUploaded.acquire();
        _stmt.bindLong(1, uploadedAtMs);
        _stmt.bindString(2, rideUuid);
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
          __preparedStmtOfMarkUploaded.release(_stmt);
        }
      }
    }, continuation);
  }

  // Deletes one ride by uuid inside a transaction. Once committed, the rides table changes, which
  // makes any collected flow from getAllCompletedRidesFlow or getRideFlow re-run its query.
  @Override
  public Object deleteRide(final String rideUuid, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.Companion.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRide.acquire();
        _stmt.bindString(1, rideUuid);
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
          __preparedStmtOfDeleteRide.release(_stmt);
        }
      }
    }, continuation);
  }

  // Looks up one ride by uuid and delivers null when no row matches. The false argument runs the
  // read outside a transaction.
  @Override
  public Object getRide(final String rideUuid,
      final Continuation<? super RideEntity> continuation) {
    final String _sql = "SELECT * FROM rides WHERE ride_uuid = ?";
    // The query object is acquired with room for one argument, bound before the read starts, and
    // released in the callable's finally block once the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, rideUuid);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.Companion.execute(__db, false, _cancellationSignal, new Callable<RideEntity>() {
      @Override
      @Nullable
      public RideEntity call() throws Exception {
        // Passing false for maybeCopy reads straight from the cursor, and the null argument means
        // no cancellation signal reaches the query itself.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name, so the column order that SELECT * returns does not
          // matter. If any of the eleven columns is missing, getColumnIndexOrThrow throws instead
          // of reading a wrong column.
          final int _cursorIndexOfRideUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "ride_uuid");
          final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "started_at_ms");
          final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "ended_at_ms");
          final int _cursorIndexOfDurationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "duration_sec");
          final int _cursorIndexOfBreed = CursorUtil.getColumnIndexOrThrow(_cursor, "breed");
          final int _cursorIndexOfRiderLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "rider_level");
          final int _cursorIndexOfInitialGround = CursorUtil.getColumnIndexOrThrow(_cursor, "initial_ground");
          final int _cursorIndexOfSampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "sample_count");
          final int _cursorIndexOfFileSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size_bytes");
          final int _cursorIndexOfIsUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "is_uploaded");
          final int _cursorIndexOfUploadedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "uploaded_at_ms");
          final RideEntity _result;
          // Only the first row is read. If several rows shared a uuid, the rest would be ignored.
          if (_cursor.moveToFirst()) {
            final String _tmpRideUuid;
            _tmpRideUuid = _cursor.getString(_cursorIndexOfRideUuid);
            final long _tmpStartedAtMs;
            _tmpStartedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
            final long _tmpEndedAtMs;
            _tmpEndedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
            final double _tmpDurationSec;
            _tmpDurationSec = _cursor.getDouble(_cursorIndexOfDurationSec);
            final String _tmpBreed;
            _tmpBreed = _cursor.getString(_cursorIndexOfBreed);
            final int _tmpRiderLevel;
            _tmpRiderLevel = _cursor.getInt(_cursorIndexOfRiderLevel);
            final int _tmpInitialGround;
            _tmpInitialGround = _cursor.getInt(_cursorIndexOfInitialGround);
            final int _tmpSampleCount;
            _tmpSampleCount = _cursor.getInt(_cursorIndexOfSampleCount);
            final long _tmpFileSizeBytes;
            _tmpFileSizeBytes = _cursor.getLong(_cursorIndexOfFileSizeBytes);
            final boolean _tmpIsUploaded;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsUploaded);
            // Any nonzero stored value counts as uploaded. For example, 1 gives true and 0 gives
            // false.
            _tmpIsUploaded = _tmp != 0;
            final long _tmpUploadedAtMs;
            _tmpUploadedAtMs = _cursor.getLong(_cursorIndexOfUploadedAtMs);
            _result = new RideEntity(_tmpRideUuid,_tmpStartedAtMs,_tmpEndedAtMs,_tmpDurationSec,_tmpBreed,_tmpRiderLevel,_tmpInitialGround,_tmpSampleCount,_tmpFileSizeBytes,_tmpIsUploaded,_tmpUploadedAtMs);
          } else {
            // No matching row yields null, which is why this callable is marked Nullable and
            // getRide may deliver null.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // The cursor is closed before the query object is released. Both happen even when
          // mapping a row throws.
          _statement.release();
        }
      }
    }, continuation);
  }

  // Lists finished rides that have not been uploaded yet, oldest first. For rides started at 100,
  // 300 and 200, the list comes back in the order 100, 200, 300.
  @Override
  public Object getPendingUploadRides(final Continuation<? super List<RideEntity>> continuation) {
    // A ride counts as finished only when ended_at_ms is above 0. A row whose end time is still 0
    // or negative, such as one never passed to finalizeRide, is left out even when not uploaded.
    final String _sql = "SELECT * FROM rides WHERE is_uploaded = 0 AND ended_at_ms > 0 ORDER BY started_at_ms ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.Companion.execute(__db, false, _cancellationSignal, new Callable<List<RideEntity>>() {
      @Override
      @NonNull
      public List<RideEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRideUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "ride_uuid");
          final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "started_at_ms");
          final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "ended_at_ms");
          final int _cursorIndexOfDurationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "duration_sec");
          final int _cursorIndexOfBreed = CursorUtil.getColumnIndexOrThrow(_cursor, "breed");
          final int _cursorIndexOfRiderLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "rider_level");
          final int _cursorIndexOfInitialGround = CursorUtil.getColumnIndexOrThrow(_cursor, "initial_ground");
          final int _cursorIndexOfSampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "sample_count");
          final int _cursorIndexOfFileSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size_bytes");
          final int _cursorIndexOfIsUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "is_uploaded");
          final int _cursorIndexOfUploadedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "uploaded_at_ms");
          // The list is sized from the cursor's row count. An empty result gives an empty list
          // rather than null.
          final List<RideEntity> _result = new ArrayList<RideEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RideEntity _item;
            final String _tmpRideUuid;
            _tmpRideUuid = _cursor.getString(_cursorIndexOfRideUuid);
            final long _tmpStartedAtMs;
            _tmpStartedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
            final long _tmpEndedAtMs;
            _tmpEndedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
            final double _tmpDurationSec;
            _tmpDurationSec = _cursor.getDouble(_cursorIndexOfDurationSec);
            final String _tmpBreed;
            _tmpBreed = _cursor.getString(_cursorIndexOfBreed);
            final int _tmpRiderLevel;
            _tmpRiderLevel = _cursor.getInt(_cursorIndexOfRiderLevel);
            final int _tmpInitialGround;
            _tmpInitialGround = _cursor.getInt(_cursorIndexOfInitialGround);
            final int _tmpSampleCount;
            _tmpSampleCount = _cursor.getInt(_cursorIndexOfSampleCount);
            final long _tmpFileSizeBytes;
            _tmpFileSizeBytes = _cursor.getLong(_cursorIndexOfFileSizeBytes);
            final boolean _tmpIsUploaded;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsUploaded);
            _tmpIsUploaded = _tmp != 0;
            final long _tmpUploadedAtMs;
            _tmpUploadedAtMs = _cursor.getLong(_cursorIndexOfUploadedAtMs);
            _item = new RideEntity(_tmpRideUuid,_tmpStartedAtMs,_tmpEndedAtMs,_tmpDurationSec,_tmpBreed,_tmpRiderLevel,_tmpInitialGround,_tmpSampleCount,_tmpFileSizeBytes,_tmpIsUploaded,_tmpUploadedAtMs);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Gives every finished ride, uploaded or not, newest start first, as a single read rather than a
  // stream of updates.
  @Override
  public Object getAllCompletedRides(final Continuation<? super List<RideEntity>> continuation) {
    // Uses the same filter and order as getAllCompletedRidesFlow. A change to one query may need
    // the same change in the other to keep both views in step.
    final String _sql = "SELECT * FROM rides WHERE ended_at_ms > 0 ORDER BY started_at_ms DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.Companion.execute(__db, false, _cancellationSignal, new Callable<List<RideEntity>>() {
      @Override
      @NonNull
      public List<RideEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRideUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "ride_uuid");
          final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "started_at_ms");
          final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "ended_at_ms");
          final int _cursorIndexOfDurationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "duration_sec");
          final int _cursorIndexOfBreed = CursorUtil.getColumnIndexOrThrow(_cursor, "breed");
          final int _cursorIndexOfRiderLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "rider_level");
          final int _cursorIndexOfInitialGround = CursorUtil.getColumnIndexOrThrow(_cursor, "initial_ground");
          final int _cursorIndexOfSampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "sample_count");
          final int _cursorIndexOfFileSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size_bytes");
          final int _cursorIndexOfIsUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "is_uploaded");
          final int _cursorIndexOfUploadedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "uploaded_at_ms");
          final List<RideEntity> _result = new ArrayList<RideEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RideEntity _item;
            final String _tmpRideUuid;
            _tmpRideUuid = _cursor.getString(_cursorIndexOfRideUuid);
            final long _tmpStartedAtMs;
            _tmpStartedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
            final long _tmpEndedAtMs;
            _tmpEndedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
            final double _tmpDurationSec;
            _tmpDurationSec = _cursor.getDouble(_cursorIndexOfDurationSec);
            final String _tmpBreed;
            _tmpBreed = _cursor.getString(_cursorIndexOfBreed);
            final int _tmpRiderLevel;
            _tmpRiderLevel = _cursor.getInt(_cursorIndexOfRiderLevel);
            final int _tmpInitialGround;
            _tmpInitialGround = _cursor.getInt(_cursorIndexOfInitialGround);
            final int _tmpSampleCount;
            _tmpSampleCount = _cursor.getInt(_cursorIndexOfSampleCount);
            final long _tmpFileSizeBytes;
            _tmpFileSizeBytes = _cursor.getLong(_cursorIndexOfFileSizeBytes);
            final boolean _tmpIsUploaded;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsUploaded);
            _tmpIsUploaded = _tmp != 0;
            final long _tmpUploadedAtMs;
            _tmpUploadedAtMs = _cursor.getLong(_cursorIndexOfUploadedAtMs);
            _item = new RideEntity(_tmpRideUuid,_tmpStartedAtMs,_tmpEndedAtMs,_tmpDurationSec,_tmpBreed,_tmpRiderLevel,_tmpInitialGround,_tmpSampleCount,_tmpFileSizeBytes,_tmpIsUploaded,_tmpUploadedAtMs);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Returns a flow that emits the completed-ride list again each time the rides table is written.
  // No query runs until the flow is collected.
  @Override
  public Flow<List<RideEntity>> getAllCompletedRidesFlow() {
    final String _sql = "SELECT * FROM rides WHERE ended_at_ms > 0 ORDER BY started_at_ms DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table-name array tells Room which invalidations re-trigger the callable. Any insert,
    // update or delete on rides causes the full list to be read again.
    return CoroutinesRoom.Companion.createFlow(__db, false, new String[] {"rides"}, new Callable<List<RideEntity>>() {
      @Override
      @NonNull
      public List<RideEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRideUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "ride_uuid");
          final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "started_at_ms");
          final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "ended_at_ms");
          final int _cursorIndexOfDurationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "duration_sec");
          final int _cursorIndexOfBreed = CursorUtil.getColumnIndexOrThrow(_cursor, "breed");
          final int _cursorIndexOfRiderLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "rider_level");
          final int _cursorIndexOfInitialGround = CursorUtil.getColumnIndexOrThrow(_cursor, "initial_ground");
          final int _cursorIndexOfSampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "sample_count");
          final int _cursorIndexOfFileSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size_bytes");
          final int _cursorIndexOfIsUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "is_uploaded");
          final int _cursorIndexOfUploadedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "uploaded_at_ms");
          final List<RideEntity> _result = new ArrayList<RideEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RideEntity _item;
            final String _tmpRideUuid;
            _tmpRideUuid = _cursor.getString(_cursorIndexOfRideUuid);
            final long _tmpStartedAtMs;
            _tmpStartedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
            final long _tmpEndedAtMs;
            _tmpEndedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
            final double _tmpDurationSec;
            _tmpDurationSec = _cursor.getDouble(_cursorIndexOfDurationSec);
            final String _tmpBreed;
            _tmpBreed = _cursor.getString(_cursorIndexOfBreed);
            final int _tmpRiderLevel;
            _tmpRiderLevel = _cursor.getInt(_cursorIndexOfRiderLevel);
            final int _tmpInitialGround;
            _tmpInitialGround = _cursor.getInt(_cursorIndexOfInitialGround);
            final int _tmpSampleCount;
            _tmpSampleCount = _cursor.getInt(_cursorIndexOfSampleCount);
            final long _tmpFileSizeBytes;
            _tmpFileSizeBytes = _cursor.getLong(_cursorIndexOfFileSizeBytes);
            final boolean _tmpIsUploaded;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsUploaded);
            _tmpIsUploaded = _tmp != 0;
            final long _tmpUploadedAtMs;
            _tmpUploadedAtMs = _cursor.getLong(_cursorIndexOfUploadedAtMs);
            _item = new RideEntity(_tmpRideUuid,_tmpStartedAtMs,_tmpEndedAtMs,_tmpDurationSec,_tmpBreed,_tmpRiderLevel,_tmpInitialGround,_tmpSampleCount,_tmpFileSizeBytes,_tmpIsUploaded,_tmpUploadedAtMs);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here, because the same bound query object is used again on
          // every re-run of this callable.
          _cursor.close();
        }
      }

      // The query object is released here, when the callable is finalized, rather than after each
      // run, because the flow may query many times over its life.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  // Streams one ride by uuid, emitting its current row and then a new value after each change to
  // the rides table. The value is null while no row exists, for example after deleteRide.
  @Override
  public Flow<RideEntity> getRideFlow(final String rideUuid) {
    final String _sql = "SELECT * FROM rides WHERE ride_uuid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, rideUuid);
    // The uuid is bound once, before the flow is created. Every re-run therefore looks up the same
    // ride, and watching a different uuid needs a new call.
    return CoroutinesRoom.Companion.createFlow(__db, false, new String[] {"rides"}, new Callable<RideEntity>() {
      @Override
      @Nullable
      public RideEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRideUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "ride_uuid");
          final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "started_at_ms");
          final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "ended_at_ms");
          final int _cursorIndexOfDurationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "duration_sec");
          final int _cursorIndexOfBreed = CursorUtil.getColumnIndexOrThrow(_cursor, "breed");
          final int _cursorIndexOfRiderLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "rider_level");
          final int _cursorIndexOfInitialGround = CursorUtil.getColumnIndexOrThrow(_cursor, "initial_ground");
          final int _cursorIndexOfSampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "sample_count");
          final int _cursorIndexOfFileSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size_bytes");
          final int _cursorIndexOfIsUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "is_uploaded");
          final int _cursorIndexOfUploadedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "uploaded_at_ms");
          final RideEntity _result;
          // As in getRide, only the first matching row is used, and an empty cursor gives null.
          if (_cursor.moveToFirst()) {
            final String _tmpRideUuid;
            _tmpRideUuid = _cursor.getString(_cursorIndexOfRideUuid);
            final long _tmpStartedAtMs;
            _tmpStartedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
            final long _tmpEndedAtMs;
            _tmpEndedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
            final double _tmpDurationSec;
            _tmpDurationSec = _cursor.getDouble(_cursorIndexOfDurationSec);
            final String _tmpBreed;
            _tmpBreed = _cursor.getString(_cursorIndexOfBreed);
            final int _tmpRiderLevel;
            _tmpRiderLevel = _cursor.getInt(_cursorIndexOfRiderLevel);
            final int _tmpInitialGround;
            _tmpInitialGround = _cursor.getInt(_cursorIndexOfInitialGround);
            final int _tmpSampleCount;
            _tmpSampleCount = _cursor.getInt(_cursorIndexOfSampleCount);
            final long _tmpFileSizeBytes;
            _tmpFileSizeBytes = _cursor.getLong(_cursorIndexOfFileSizeBytes);
            final boolean _tmpIsUploaded;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsUploaded);
            _tmpIsUploaded = _tmp != 0;
            final long _tmpUploadedAtMs;
            _tmpUploadedAtMs = _cursor.getLong(_cursorIndexOfUploadedAtMs);
            _result = new RideEntity(_tmpRideUuid,_tmpStartedAtMs,_tmpEndedAtMs,_tmpDurationSec,_tmpBreed,_tmpRiderLevel,_tmpInitialGround,_tmpSampleCount,_tmpFileSizeBytes,_tmpIsUploaded,_tmpUploadedAtMs);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  // Returns only the uuids of finished, not-uploaded rides. Unlike getPendingUploadRides, this
  // query has no ORDER BY, so the order of the list is whatever SQLite returns.
  @Override
  public Object getPendingUploadUuids(final Continuation<? super List<String>> continuation) {
    // The filter matches getPendingUploadRides, so both methods select the same set of rides.
    final String _sql = "SELECT ride_uuid FROM rides WHERE is_uploaded = 0 AND ended_at_ms > 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.Companion.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      @NonNull
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            // Index 0 is safe because the SELECT names a single column, ride_uuid.
            _item = _cursor.getString(0);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }
}
