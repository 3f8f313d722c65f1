/*
 * Rotates a three-component vector by a quaternion laid out as w, x, y, z. It uses the
 * cross-product form instead of building a rotation matrix, and it does not normalise quat. Input
 * arrays that are too short are returned as the same object.
 */
package com.caldenor.galloper.filters

object DeviceOrientationFilter {
    fun rotateVectorByQuaternion(
        acc: FloatArray,
        quat: FloatArray
    ): FloatArray {
        if (acc.size < 3 || quat.size < 4) return acc
        
        val w = quat[0]
        val x = quat[1]
        val y = quat[2]
        val z = quat[3]
        
        val ax = acc[0]
        val ay = acc[1]
        val az = acc[2]
        
        // Formula: t = 2 * cross(q.xyz, v); v' = v + w * t + cross(q.xyz, t)
        val tx = 2f * (y * az - z * ay)
        val ty = 2f * (z * ax - x * az)
        val tz = 2f * (x * ay - y * ax)
        
        // For example, quat (0.7071, 0, 0, 0.7071), a 90° turn about z, applied to acc (1, 0, 0)
        // gives t = (0, 1.4142, 0) and a result of about (0, 1, 0).
        return floatArrayOf(
            y * tz - z * ty + (w * tx + ax),
            z * tx - x * tz + (w * ty + ay),
            x * ty - y * tx + (w * tz + az)
        )
    }
}
