package com.caldenor.galloper.processors

/**
 * Ресемплер сырых IMU-сэмплов в строгую сетку 50 Гц (шаг 20 мс).
 *
 * Каждый [push] выдаёт через колбэк все доступные выровненные точки (MotionValue),
 * полученные линейной интерполяцией по временным меткам соседних сэмплов.
 */
class ImuResampler(private val onResampled: (MotionValue) -> Unit) {

    data class Sample(
        val ts: Long,
        val ax: Float,
        val ay: Float,
        val az: Float,
        val gx: Float,
        val gy: Float,
        val gz: Float,
    )

    private val buffer = ArrayDeque<Sample>(BUFFER_SIZE)
    private var rideStartNs = 0L
    private var lastEmittedNs = 0L
    private var originSet = false

    /** Принять сэмпл; выдаёт все доступные выровненные точки. */
    fun push(
        tsNs: Long,
        ax: Float, ay: Float, az: Float,
        gx: Float, gy: Float, gz: Float,
    ) {
        // The first sample fixes the grid: slots are rideStartNs plus k·20 ms, and output
        // timestamps count from it.
        if (!originSet) {
            rideStartNs = tsNs
            lastEmittedNs = tsNs
            originSet = true
        }
        buffer.addLast(Sample(tsNs, ax, ay, az, gx, gy, gz))
        while (buffer.size > BUFFER_SIZE) buffer.removeFirst()
        if (buffer.size < 2) return
        // Each slot is 20 ms after the last emitted one, so no slot is emitted twice.
        var target = lastEmittedNs + STEP_NS
        while (true) {
            // Both lookups scan in order and stop early, so tsNs must never decrease between
            // pushes.
            val lower = findSampleBefore(target) ?: break  // target до первого сэмпла — ждём
            val upper = findSampleAfter(target) ?: break   // target за последним сэмплом — ждём
            onResampled(interpolateAt(target, lower, upper))
            lastEmittedNs = target
            target += STEP_NS
        }
    }

    /**
     * Выдать оставшиеся слоты сетки до [cutoffNs] включительно, но не дальше
     * последнего сэмпла в буфере. Для уже пройденных [cutoffNs] ничего не выдаёт.
     */
    fun flush(cutoffNs: Long) {
        if (buffer.isEmpty()) return
        val lastSourceNs = buffer.last().ts
        var target = lastEmittedNs + STEP_NS
        // Unlike push, this needs no later sample; it stops at the last buffered one.
        while (target <= cutoffNs && target <= lastSourceNs) {
            val lower = findSampleBefore(target) ?: break
            val upper = findSampleAfter(target) ?: break
            onResampled(interpolateAt(target, lower, upper))
            lastEmittedNs = target
            target += STEP_NS
        }
    }

    private fun findSampleBefore(target: Long): Sample? {
        var result: Sample? = null
        for (sample in buffer) {
            if (sample.ts <= target) result = sample else break
        }
        return result
    }

    private fun findSampleAfter(target: Long): Sample? {
        for (sample in buffer) {
            if (sample.ts >= target) return sample
        }
        return null
    }

    private fun interpolateAt(target: Long, lower: Sample, upper: Sample): MotionValue {
        // When target lands exactly on a sample, lower and upper are the same sample, so alpha is
        // 0. Example: samples at 10 and 30 ms with target 20 ms give alpha 0.5.
        val alpha = if (upper.ts == lower.ts) {
            0.0
        } else {
            (target - lower.ts).toDouble() / (upper.ts - lower.ts).toDouble()
        }
        return MotionValue(
            timestamp = (target - rideStartNs) / 1_000_000_000.0,
            ax = lerp(lower.ax, upper.ax, alpha).toDouble(),
            ay = lerp(lower.ay, upper.ay, alpha).toDouble(),
            az = lerp(lower.az, upper.az, alpha).toDouble(),
            gx = lerp(lower.gx, upper.gx, alpha).toDouble(),
            gy = lerp(lower.gy, upper.gy, alpha).toDouble(),
            gz = lerp(lower.gz, upper.gz, alpha).toDouble(),
        )
    }

    private fun lerp(a: Float, b: Float, alpha: Double): Float =
        (a + (b - a) * alpha).toFloat()

    fun reset() {
        buffer.clear()
        // The next push then sets a new origin.
        originSet = false
        rideStartNs = 0L
        lastEmittedNs = 0L
    }

    companion object {
        /** 50Hz → 20мс шаг. */
        const val STEP_NS = 20_000_000L
        const val BUFFER_SIZE = 32
    }
}
