/*
 * Checks DAO queries, cascade deletes and the ground and gait managers directly against the app's
 * database, with no screen or service. Rides go in through insertFinishedRide, or as open rides
 * with no end time. Each test reads the tables back and compares order, filtering and counts.
 */
package com.caldenor.galloper

import com.caldenor.galloper.models.GroundType
import com.caldenor.galloper.network.models.PayloadBuilder
import com.caldenor.galloper.processors.GaitMarkManager
import com.caldenor.galloper.processors.GroundManager
import com.caldenor.galloper.storage.entities.GaitMarkEntity
import com.caldenor.galloper.storage.entities.RideEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StorageRulesTest : AppTest() {

    @Test
    fun rideQueriesSplitCompletedPendingAndUnfinished() {
        insertFinishedRide("a", 1_000)
        insertFinishedRide("b", 3_000)
        insertFinishedRide("c", 2_000)
        dao { rideDao().insertRide(RideEntity("open", 4_000, breed = "x", riderLevel = 1, initialGround = 0)) }
        dao { rideDao().markUploaded("b", 99) }

        // Completed rides come newest first by start time (b at 3000, c at 2000, a at 1000), in
        // both the list and the flow; the open ride at 4000 is left out of both.
        assertEquals(listOf("b", "c", "a"), dao { rideDao().getAllCompletedRides() }.map { it.rideUuid })
        assertEquals(listOf("b", "c", "a"), dao { rideDao().getAllCompletedRidesFlow().first() }.map { it.rideUuid })
        // Pending uploads leave out b, which was marked uploaded at 99, and come oldest first; the
        // order of the uuid query is not checked.
        assertEquals(listOf("a", "c"), dao { rideDao().getPendingUploadRides() }.map { it.rideUuid })
        assertEquals(setOf("a", "c"), dao { rideDao().getPendingUploadUuids() }.toSet())
        assertEquals(99L, dao { rideDao().getRide("b") }!!.uploadedAtMs)
        // Building a payload gives null both for a ride with no end and for a uuid with no row.
        assertNull(dao { PayloadBuilder.build(db, "open") })
        assertNull(dao { PayloadBuilder.build(db, "missing") })
    }

    @Test
    fun sampleAndGroundQueriesDownsampleAndFindTheGroundInEffect() {
        insertFinishedRide("r", 1_000, 25, 5.0 to GroundType.SAND.ordinal, 30.5 to GroundType.GRASS.ordinal)
        assertEquals(25, dao { motionValueDao().countForRide("r") })
        // A step of 10 returns the rows with ids 10 and 20 out of 25, and a step of 0 returns
        // nothing.
        assertEquals(listOf(10L, 20L), dao { motionValueDao().getForRideDownsampled("r", 10) }.map { it.id })
        assertEquals(0, dao { motionValueDao().getForRideDownsampled("r", 0) }.size)
        // The changes are at 5.0 s (sand) and 30.5 s (grass). Before the first change there is no
        // ground, and a change takes effect at its own time, so 30.4 gives sand and 30.5 gives
        // grass.
        assertNull(dao { groundChangeDao().groundAt("r", 2.0) })
        assertEquals(GroundType.SAND.ordinal, dao { groundChangeDao().groundAt("r", 30.4) })
        assertEquals(GroundType.GRASS.ordinal, dao { groundChangeDao().groundAt("r", 30.5) })
    }

    @Test
    fun deletingRideCascadesAndChildRowsNeedARide() {
        insertFinishedRide("r", 1_000, 3, 0.0 to 1)
        dao { gaitMarkDao().insert(GaitMarkEntity(0, "r", 1.0, 2)) }
        dao { rideDao().deleteRide("r") }
        assertEquals(listOf(0, 0, 0), dao { listOf(motionValueDao().countForRide("r"), gaitMarkDao().countForRide("r"), groundChangeDao().getForRide("r").size) })
        // A gait mark for a ride that no longer exists must be refused.
        assertTrue(runCatching { dao { gaitMarkDao().insert(GaitMarkEntity(0, "r", 1.0, 2)) } }.isFailure)
    }

    @Test
    fun managersRecordOnlyInsideASessionAndOnlyValidChanges() {
        dao { rideDao().insertRide(RideEntity("s", 1_000, breed = "x", riderLevel = 1, initialGround = 0)) }
        // Inserts launched on this scope finish before runBlocking returns.
        runBlocking {
            val grounds = GroundManager(db.groundChangeDao(), this)
            val gaits = GaitMarkManager(db.gaitMarkDao(), this)
            // Sets and marks made before startSession leave no rows.
            grounds.set(GroundType.GRASS.ordinal)
            gaits.mark(1)

            grounds.startSession("s", 42, 1_000)
            // Right after startSession the current ground is NOT_SET, even though GRASS was set
            // before the session.
            assertEquals(GroundType.NOT_SET.ordinal, grounds.currentValue)
            gaits.startSession("s", 1_000)
            grounds.set(GroundType.NOT_SET.ordinal)
            grounds.set(8)
            grounds.set(GroundType.SNOW.ordinal)
            gaits.mark(8)
            gaits.mark(-1)
            // Ground 8 and gaits 8 and -1 leave no rows; the command, surrounding spaces included,
            // maps to gait 0, the only mark stored.
            gaits.mark(gaits.ordinalForCommand(" Стой "))
            grounds.endSession()
            gaits.endSession()
            // Calls made after endSession leave no rows either.
            grounds.set(GroundType.SAND.ordinal)
            gaits.mark(2)
        }
        // The only ground rows are 0 at time 0.0 s, followed by SNOW.
        assertEquals(listOf(0, GroundType.SNOW.ordinal), dao { groundChangeDao().getForRide("s") }.map { it.groundType })
        assertEquals(listOf(0), dao { gaitMarkDao().getForRide("s") }.map { it.gait })
        assertEquals(0.0, dao { groundChangeDao().getForRide("s") }.first().timestamp, 0.0)
    }
}
