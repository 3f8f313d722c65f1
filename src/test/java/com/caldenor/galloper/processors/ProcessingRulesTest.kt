/*
 * Plain unit tests, run without the app, of the IMU resampler's 20 ms grid and reset, quaternion
 * rotation, eviction in the bounded motion buffer, out-of-range ground ids and the number format
 * of the export's Gson. Each test feeds fixed values and checks exact results.
 */
package com.caldenor.galloper.processors

import com.caldenor.galloper.filters.DeviceOrientationFilter
import com.caldenor.galloper.models.GroundType
import com.caldenor.galloper.network.ServiceLocator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ProcessingRulesTest {
    /**
     * Runs block on a resampler whose callback appends each emitted value, and returns the values
     * in the order they were emitted.
     */
    private fun resampled(block: ImuResampler.() -> Unit) = mutableListOf<MotionValue>().also { out -> ImuResampler { out += it }.block() }

    @Test
    fun resamplerInterpolatesOnA20msGridFromTheFirstSampleAndFlushesUpToTheLastOne() {
        // Slot 0.02 s lies between samples at 0 and 0.03 s, so ax = 3·20/30 = 2 and gz = 6·20/30 =
        // 4. Slot 0.04 s gives ax = 3 + 2·10/20 = 4. Neither flush emits a slot past 0.05 s, the
        // last sample.
        val out = resampled {
            push(1_000_000_000L, 0f, 0f, 0f, 0f, 0f, 0f)
            push(1_030_000_000L, 3f, 0f, 0f, 0f, 0f, 6f)
            push(1_050_000_000L, 5f, 0f, 0f, 0f, 0f, 6f)
            flush(1_050_000_000L)
            flush(2_000_000_000L)
        }
        // Timestamps are seconds from the first sample, rounded to 1 ms to hide floating-point
        // error.
        assertEquals(listOf(0.02, 0.04), out.map { Math.round(it.timestamp * 1000) / 1000.0 })
        assertEquals(listOf(2.0, 4.0), out.map { it.ax })
        assertEquals(4.0, out[0].gz, 1e-6)

        // Nothing is emitted until a sample lies at or past the next slot; reset starts a new origin.
        val again = resampled {
            push(5_000_000_000L, 1f, 1f, 1f, 1f, 1f, 1f)
            push(5_010_000_000L, 1f, 1f, 1f, 1f, 1f, 1f)
            reset()
            push(9_000_000_000L, 7f, 0f, 0f, 0f, 0f, 0f)
            push(9_020_000_000L, 7f, 0f, 0f, 0f, 0f, 0f)
        }
        // 5.01 s falls short of the 5.02 s slot, so nothing is emitted; after reset the origin is
        // 9.00 s, and 9.02 s lands on slot 0.02 with ax 7.
        assertEquals(listOf(0.02 to 7.0), again.map { Math.round(it.timestamp * 1000) / 1000.0 to it.ax })
    }

    @Test
    fun orientationFilterRotatesByUnitQuaternionAndPassesShortInputThrough() {
        // Quaternions are in w, x, y, z order: w and z both equal to sin 45° turn x onto y and
        // leave a vector along z alone; [0,1,0,0] is a half turn about x, which negates y and z.
        val quarterTurnZ = floatArrayOf(0.70710677f, 0f, 0f, 0.70710677f)
        assertArrayEquals(floatArrayOf(0f, 1f, 0f), DeviceOrientationFilter.rotateVectorByQuaternion(floatArrayOf(1f, 0f, 0f), quarterTurnZ), 1e-6f)
        assertArrayEquals(floatArrayOf(0f, 0f, 9.81f), DeviceOrientationFilter.rotateVectorByQuaternion(floatArrayOf(0f, 0f, 9.81f), quarterTurnZ), 1e-5f)
        val halfTurnX = floatArrayOf(0f, 1f, 0f, 0f)
        assertArrayEquals(floatArrayOf(1f, -2f, -3f), DeviceOrientationFilter.rotateVectorByQuaternion(floatArrayOf(1f, 2f, 3f), halfTurnX), 1e-6f)
        val short = floatArrayOf(1f, 2f)
        // An input with fewer than three components comes back as the same array, not a copy.
        assertSame(short, DeviceOrientationFilter.rotateVectorByQuaternion(short, quarterTurnZ))
    }

    @Test
    fun bufferEvictsOldestWhenFullAndDrainEmptiesIt() {
        val buffer = MotionValueBuffer(maxSize = 3)
        (1..5).forEach { buffer.add(MotionValue(it.toDouble(), 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)) }
        // Five adds into a buffer of size 3 drop the two oldest values.
        assertEquals(3, buffer.pendingCount())
        val drained = buffer.drainForFlush()
        assertEquals(listOf(3.0, 4.0, 5.0), drained.map { it.timestamp })
        assertEquals(emptyList<MotionValue>(), buffer.drainForFlush())
        buffer.add(MotionValue(6.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0))
        buffer.clear()
        assertEquals(0, buffer.pendingCount())
        // drained keeps its three items after clear, so drain hands out a list apart from the
        // buffer.
        assertEquals(3, drained.size)
    }

    @Test
    fun groundIdsOutsideTheEnumAreNotSet() {
        // 7 is SNOW, while 8 and -1 both give NOT_SET.
        assertEquals(GroundType.SNOW, GroundType.fromId(7))
        assertEquals(GroundType.NOT_SET, GroundType.fromId(8))
        assertEquals(GroundType.NOT_SET, GroundType.fromId(-1))
    }

    @Test
    fun exportJsonWritesDoublesWithFiveDecimalsRoundedHalfUp() {
        val gson = ServiceLocator.provideGson()
        // 1.234567 rounds up to 1.23457, while 2.0 and -7.5 are padded to five decimals; parsing
        // keeps every digit, so the rounding applies only on output.
        assertEquals("[1.23457,2.00000,-7.50000]", gson.toJson(doubleArrayOf(1.234567, 2.0, -7.5)))
        assertEquals("{\"t\":0.12346,\"gait\":2}", gson.toJson(com.caldenor.galloper.network.models.GaitMarkDto(0.123456, 2)))
        assertEquals(1.234567, gson.fromJson("1.234567", Double::class.java), 0.0)
    }
}
