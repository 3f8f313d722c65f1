/*
 * Stores timestamped integer gait values, each tied to a ride by ride_uuid; the cascading foreign
 * key deletes these rows when their ride is deleted.
 */
package com.caldenor.galloper.storage.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "gait_marks",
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
 * An id of 0 lets Room assign the key on insert.
 */
data class GaitMarkEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "ride_uuid") val rideUuid: String,
    @ColumnInfo(name = "timestamp") val timestamp: Double,
    @ColumnInfo(name = "gait") val gait: Int
)
