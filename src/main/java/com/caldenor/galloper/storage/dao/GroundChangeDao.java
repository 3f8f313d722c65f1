/*
 * Declares the ground change queries for a ride: add a change, list a ride's changes oldest
 * timestamp first once or as a Flow, find which ground applies at a given time, and delete them
 * all. Continuation parameters mark Kotlin suspend functions.
 */
package com.caldenor.galloper.storage.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.caldenor.galloper.storage.entities.GroundChangeEntity;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Dao
public interface GroundChangeDao {
    @Insert
    @Nullable
    Object insert(@NotNull GroundChangeEntity change, @NotNull Continuation<? super Unit> $completion);

    @Query("SELECT * FROM ground_changes WHERE ride_uuid = :rideUuid ORDER BY timestamp ASC")
    @NotNull
    Flow<List<GroundChangeEntity>> getForRideFlow(@NotNull String rideUuid);

    @Query("SELECT * FROM ground_changes WHERE ride_uuid = :rideUuid ORDER BY timestamp ASC")
    @NotNull
    Object getForRide(@NotNull String rideUuid, @NotNull Continuation<? super List<GroundChangeEntity>> $completion);

    /**
     * Picks the latest change at or before ts; the result is null when the ride has no change that
     * early.
     */
    @Query("SELECT ground_type FROM ground_changes WHERE ride_uuid = :rideUuid AND timestamp <= :ts ORDER BY timestamp DESC LIMIT 1")
    @Nullable
    Object groundAt(@NotNull String rideUuid, double ts, @NotNull Continuation<? super Integer> $completion);

    @Query("DELETE FROM ground_changes WHERE ride_uuid = :rideUuid")
    @Nullable
    Object deleteForRide(@NotNull String rideUuid, @NotNull Continuation<? super Unit> $completion);
}
