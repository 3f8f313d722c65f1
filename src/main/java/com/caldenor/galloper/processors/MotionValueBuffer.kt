package com.caldenor.galloper.processors

import java.util.ArrayList

/**
 * Thread-safe accumulator for [MotionValue] samples waiting to be flushed.
 *
 * Consumers see only [add], [drainForFlush], [pendingCount] and [clear].
 *
 * @param maxSize max samples kept; older samples are dropped to prevent
 *   unbounded growth.
 */
class MotionValueBuffer(
    private val maxSize: Int = MAX_SIZE
) {
    private val lock = Any()
    private val pending = ArrayList<MotionValue>(INITIAL_CAPACITY)

    /**
     * Append one sample. If the buffer is already at [maxSize], the oldest
     * sample is evicted before appending so readers always see the most recent
     * samples.
     */
    fun add(value: MotionValue) {
        synchronized(lock) {
            // Evicting index 0 shifts every remaining element, so a full buffer pays O(maxSize)
            // per add. maxSize must be at least 1, or removeAt(0) runs on an empty list and
            // throws.
            if (pending.size >= maxSize) pending.removeAt(0)
            pending.add(value)
        }
    }

    /**
     * Atomically take all buffered samples and clear the buffer.
     *
     * Returns an empty list when there is nothing to flush, so callers can
     * branch on `isEmpty()` without an extra `pendingCount` round-trip.
     */
    fun drainForFlush(): List<MotionValue> {
        synchronized(lock) {
            if (pending.isEmpty()) return emptyList()
            // Hand back a copy taken under the lock so later adds and clears never touch the
            // caller's list.
            val copy = ArrayList(pending)
            pending.clear()
            return copy
        }
    }

    /** Current number of samples waiting for flush. */
    fun pendingCount(): Int {
        synchronized(lock) { return pending.size }
    }

    /** Discard all buffered samples. */
    fun clear() {
        synchronized(lock) { pending.clear() }
    }

    companion object {
        /** Default maximum number of buffered samples; older data is discarded. */
        const val MAX_SIZE = 1000

        /**
         * Below MAX_SIZE, so a buffer filling to 1000 grows its backing array once.
         */
        private const val INITIAL_CAPACITY = 512
    }
}
