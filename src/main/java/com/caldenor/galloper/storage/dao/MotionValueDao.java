/*
 * Declares motion value storage per ride: single and list inserts, reads in timestamp order either
 * in full or thinned by id, a count, and deletion. Continuation parameters mark Kotlin suspend
 * functions.
 */
package com.caldenor.galloper.storage.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.caldenor.galloper.storage.entities.MotionValueEntity;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Dao
public interface MotionValueDao {
    @Insert
    @Nullable
    Object insert(@NotNull MotionValueEntity motionValue, @NotNull Continuation<? super Unit> $completion);

    @Insert
    @Nullable
    Object insertBatch(@NotNull List<MotionValueEntity> motionValues, @NotNull Continuation<? super Unit> $completion);

    @Query("SELECT * FROM motion_values WHERE ride_uuid = :rideUuid ORDER BY timestamp ASC")
    @NotNull
    Object getForRide(@NotNull String rideUuid, @NotNull Continuation<? super List<MotionValueEntity>> $completion);

    /**
     * Keeps only rows whose id is a multiple of step, so step 10 keeps ids 10, 20, 30 and so on.
     * It thins by id rather than by position in the ride. A step of 0 makes id % 0 NULL in SQLite,
     * so no row is returned.
     */
    @Query("SELECT * FROM motion_values WHERE ride_uuid = :rideUuid AND id % :step = 0 ORDER BY timestamp ASC")
    @NotNull
    Object getForRideDownsampled(@NotNull String rideUuid, int step, @NotNull Continuation<? super List<MotionValueEntity>> $completion);

    @Query("DELETE FROM motion_values WHERE ride_uuid = :rideUuid")
    @Nullable
    Object deleteForRide(@NotNull String rideUuid, @NotNull Continuation<? super Unit> $completion);

    @Query("SELECT COUNT(*) FROM motion_values WHERE ride_uuid = :rideUuid")
    @NotNull
    Object countForRide(@NotNull String rideUuid, @NotNull Continuation<? super Integer> $completion);
}
