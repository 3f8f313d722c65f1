/*
 * Stores timestamped integer ground-type values for a ride, linked by ride_uuid; the cascade
 * removes them with their parent ride.
 */
package com.caldenor.galloper.storage.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "ground_changes",
    foreignKeys = [
        ForeignKey(
            entity = RideEntity::class,
            parentColumns = ["ride_uuid"],
            childColumns = ["ride_uuid"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["ride_uuid", "timestamp"])]
)
/**
 * Inserting a row whose rideUuid matches no ride fails the foreign-key check.
 */
data class GroundChangeEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "ride_uuid") val rideUuid: String,
    @ColumnInfo(name = "timestamp") val timestamp: Double,
    @ColumnInfo(name = "ground_type") val groundType: Int
)
