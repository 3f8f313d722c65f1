/*
 * One exported ground change, which Gson writes as JSON keys "t" and "ground".
 */
package com.caldenor.galloper.network.models

import com.google.gson.annotations.SerializedName

data class GroundChangeDto(
    @SerializedName("t")      val t: Double,
    @SerializedName("ground") val ground: Int
)
