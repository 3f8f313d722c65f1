/*
 * Holds one 20 ms grid point emitted by ImuResampler; timestamp is seconds since its first sample.
 */
package com.caldenor.galloper.processors

/**
 * Axis values are interpolated Float samples widened to Double.
 */
data class MotionValue(
    val timestamp: Double,
    val ax: Double,
    val ay: Double,
    val az: Double,
    val gx: Double,
    val gy: Double,
    val gz: Double,
)
