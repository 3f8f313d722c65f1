package com.caldenor.galloper.storage.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** One ride record. */
@Entity(tableName = "rides")
data class RideEntity(
    @PrimaryKey
    @ColumnInfo(name = "ride_uuid") val rideUuid: String,

    @ColumnInfo(name = "started_at_ms") val startedAtMs: Long,
    @ColumnInfo(name = "ended_at_ms")   val endedAtMs: Long = 0L,
    @ColumnInfo(name = "duration_sec")  val durationSec: Double = 0.0,

    @ColumnInfo(name = "breed")          val breed: String,
    @ColumnInfo(name = "rider_level")    val riderLevel: Int,
    @ColumnInfo(name = "initial_ground") val initialGround: Int,

    @ColumnInfo(name = "sample_count")   val sampleCount: Int = 0,
    @ColumnInfo(name = "file_size_bytes") val fileSizeBytes: Long = 0L,

    @ColumnInfo(name = "is_uploaded")
    val isUploaded: Boolean = false,

    @ColumnInfo(name = "uploaded_at_ms")
    val uploadedAtMs: Long = 0L,
)
