/*
 * Declares the gait mark queries for one ride at a time: add a mark, read a ride's marks oldest
 * timestamp first, either once or as a Flow, count them, and delete them all. Methods ending in a
 * Continuation are Kotlin suspend functions as Java sees them.
 */
package com.caldenor.galloper.storage.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.caldenor.galloper.storage.entities.GaitMarkEntity;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Dao
public interface GaitMarkDao {
    @Insert
    @Nullable
    Object insert(@NotNull GaitMarkEntity mark, @NotNull Continuation<? super Unit> $completion);

    /**
     * Returns a Flow at once without suspending, and it emits a new list whenever the table
     * changes.
     */
    @Query("SELECT * FROM gait_marks WHERE ride_uuid = :rideUuid ORDER BY timestamp ASC")
    @NotNull
    Flow<List<GaitMarkEntity>> getForRideFlow(@NotNull String rideUuid);

    @Query("SELECT * FROM gait_marks WHERE ride_uuid = :rideUuid ORDER BY timestamp ASC")
    @NotNull
    Object getForRide(@NotNull String rideUuid, @NotNull Continuation<? super List<GaitMarkEntity>> $completion);

    @Query("SELECT COUNT(*) FROM gait_marks WHERE ride_uuid = :rideUuid")
    @NotNull
    Object countForRide(@NotNull String rideUuid, @NotNull Continuation<? super Integer> $completion);

    @Query("DELETE FROM gait_marks WHERE ride_uuid = :rideUuid")
    @Nullable
    Object deleteForRide(@NotNull String rideUuid, @NotNull Continuation<? super Unit> $completion);
}
