/*
 * Stores timestamped rows of six double values per ride, linked by ride_uuid and deleted together
 * with the ride through the cascade.
 */
package com.caldenor.galloper.storage.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "motion_values",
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
 * The (ride_uuid, timestamp) index serves queries that select one ride's rows by time range or
 * order.
 */
data class MotionValueEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "ride_uuid") val rideUuid: String,
    @ColumnInfo(name = "timestamp") val timestamp: Double,
    @ColumnInfo(name = "ax") val ax: Double,
    @ColumnInfo(name = "ay") val ay: Double,
    @ColumnInfo(name = "az") val az: Double,
    @ColumnInfo(name = "gx") val gx: Double,
    @ColumnInfo(name = "gy") val gy: Double,
    @ColumnInfo(name = "gz") val gz: Double
)
