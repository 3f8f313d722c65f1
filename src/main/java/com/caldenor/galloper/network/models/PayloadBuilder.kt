package com.caldenor.galloper.network.models

import com.caldenor.galloper.storage.GalloperDatabase
import com.caldenor.galloper.storage.entities.GaitMarkEntity
import com.caldenor.galloper.storage.entities.GroundChangeEntity
import com.caldenor.galloper.storage.entities.MotionValueEntity

object PayloadBuilder {

    /**
     * Positional arguments must follow MotionValueDto's parameter order.
     */
    private fun MotionValueEntity.toDto() = MotionValueDto(timestamp, ax, ay, az, gx, gy, gz)
    private fun GroundChangeEntity.toDto() = GroundChangeDto(timestamp, groundType)
    private fun GaitMarkEntity.toDto() = GaitMarkDto(timestamp, gait)

    /**
     * Reads all rows for [rideId] from [database] and assembles a [RideExportPayload].
     * Returns null if the ride does not exist or has not ended yet.
     */
    suspend fun build(database: GalloperDatabase, rideId: String): RideExportPayload? {
        val ride = database.rideDao().getRide(rideId) ?: return null
        // An endedAtMs of 0 marks a ride that has not ended, so unfinished rides are never
        // exported.
        if (ride.endedAtMs == 0L) return null

        val motionValues  = database.motionValueDao().getForRide(rideId)
        val groundChanges = database.groundChangeDao().getForRide(rideId)
        val gaitMarks     = database.gaitMarkDao().getForRide(rideId)

        // createdAtMs is the build time, so two builds of the same ride differ in this field.
        return RideExportPayload(
            rideUuid      = ride.rideUuid,
            createdAtMs   = System.currentTimeMillis(),
            startedAtMs   = ride.startedAtMs,
            endedAtMs     = ride.endedAtMs,
            durationSec   = ride.durationSec,
            breed         = ride.breed,
            riderLevel    = ride.riderLevel,
            initialGround = ride.initialGround,
            sampleCount   = ride.sampleCount,
            motionValues  = motionValues.map { it.toDto() },
            groundChanges = groundChanges.map { it.toDto() },
            gaitMarks     = gaitMarks.map { it.toDto() },
        )
    }
}
