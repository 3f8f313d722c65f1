/*
 * Declares the ride-table operations that Room implements, all keyed by ride_uuid. A ride counts
 * as finished once finalizeRide stores a positive ended_at_ms; from then on the completed queries
 * include it. It also shows up in the pending-upload queries until markUploaded sets is_uploaded
 * to 1. setFileSize and markUploaded change single columns and leave the rest of the row as it is.
 */
package com.caldenor.galloper.storage.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.caldenor.galloper.storage.entities.RideEntity;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Room DAO for rides, keyed by ride_uuid. A ride counts as completed once ended_at_ms > 0.
 */
@Dao
public interface RideDao {
    /**
     * REPLACE means inserting an existing ride_uuid removes the old row and stores the new one in
     * its place, rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    @Nullable
    Object insertRide(@NotNull RideEntity ride, @NotNull Continuation<? super Unit> $completion);

    /**
     * Finds the row by its primary key ride_uuid and overwrites every column; if no row matches,
     * nothing changes.
     */
    @Update
    @Nullable
    Object updateRide(@NotNull RideEntity ride, @NotNull Continuation<? super Unit> $completion);

    /**
     * Only this call sets ended_at_ms; once it is positive, the ride enters the completed and
     * pending-upload queries below.
     */
    @Query("UPDATE rides SET ended_at_ms = :endedAtMs, duration_sec = :durationSec, sample_count = :sampleCount WHERE ride_uuid = :rideUuid")
    @Nullable
    Object finalizeRide(@NotNull String rideUuid, long endedAtMs, double durationSec, int sampleCount, @NotNull Continuation<? super Unit> $completion);

    @Query("UPDATE rides SET file_size_bytes = :sizeBytes WHERE ride_uuid = :rideUuid")
    @Nullable
    Object setFileSize(@NotNull String rideUuid, long sizeBytes, @NotNull Continuation<? super Unit> $completion);

    /**
     * Setting is_uploaded to 1 takes the ride out of both pending-upload queries.
     */
    @Query("UPDATE rides SET is_uploaded = 1, uploaded_at_ms = :uploadedAtMs WHERE ride_uuid = :rideUuid")
    @Nullable
    Object markUploaded(@NotNull String rideUuid, long uploadedAtMs, @NotNull Continuation<? super Unit> $completion);

    /**
     * With foreign keys on, the ride's samples, ground changes and gait marks are cascade-deleted
     * along with it.
     */
    @Query("DELETE FROM rides WHERE ride_uuid = :rideUuid")
    @Nullable
    Object deleteRide(@NotNull String rideUuid, @NotNull Continuation<? super Unit> $completion);

    /**
     * Yields null when no ride has this id.
     */
    @Query("SELECT * FROM rides WHERE ride_uuid = :rideUuid")
    @Nullable
    Object getRide(@NotNull String rideUuid, @NotNull Continuation<? super RideEntity> $completion);

    /** Finished rides not yet uploaded, oldest first. */
    @Query("SELECT * FROM rides WHERE is_uploaded = 0 AND ended_at_ms > 0 ORDER BY started_at_ms ASC")
    @NotNull
    Object getPendingUploadRides(@NotNull Continuation<? super List<RideEntity>> $completion);

    /** Finished rides, newest first. */
    @Query("SELECT * FROM rides WHERE ended_at_ms > 0 ORDER BY started_at_ms DESC")
    @NotNull
    Object getAllCompletedRides(@NotNull Continuation<? super List<RideEntity>> $completion);

    /**
     * Same query as getAllCompletedRides, but re-emitted whenever the rides table changes.
     */
    @Query("SELECT * FROM rides WHERE ended_at_ms > 0 ORDER BY started_at_ms DESC")
    @NotNull
    Flow<List<RideEntity>> getAllCompletedRidesFlow();

    @Query("SELECT * FROM rides WHERE ride_uuid = :rideUuid")
    @NotNull
    Flow<RideEntity> getRideFlow(@NotNull String rideUuid);

    /**
     * Same filter as getPendingUploadRides, returning only the ids and with no ordering.
     */
    @Query("SELECT ride_uuid FROM rides WHERE is_uploaded = 0 AND ended_at_ms > 0")
    @NotNull
    Object getPendingUploadUuids(@NotNull Continuation<? super List<String>> $completion);
}
