/*
 * Describes one ride as a JSON export body. Gson maps each property to the snake_case key named in
 * its annotation, and the three lists carry the ride's per-item records.
 */
package com.caldenor.galloper.network.models

import com.google.gson.annotations.SerializedName

/**
 * Only schemaVersion has a default, so every other field must be supplied when building the
 * payload in Kotlin. sampleCount is a separate value and is not derived here from motionValues.
 */
data class RideExportPayload(
    @SerializedName("schema_version") val schemaVersion: Int = 1,
    @SerializedName("ride_uuid") val rideUuid: String,
    @SerializedName("created_at_ms") val createdAtMs: Long,
    @SerializedName("started_at_ms") val startedAtMs: Long,
    @SerializedName("ended_at_ms") val endedAtMs: Long,
    @SerializedName("duration_sec") val durationSec: Double,
    @SerializedName("breed") val breed: String,
    @SerializedName("rider_level") val riderLevel: Int,
    @SerializedName("initial_ground") val initialGround: Int,
    @SerializedName("sample_count") val sampleCount: Int,
    @SerializedName("motion_values") val motionValues: List<MotionValueDto>,
    @SerializedName("ground_changes") val groundChanges: List<GroundChangeDto>,
    @SerializedName("gait_marks") val gaitMarks: List<GaitMarkDto>,
)
