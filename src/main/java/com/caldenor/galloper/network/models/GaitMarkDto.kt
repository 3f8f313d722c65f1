/*
 * One exported gait mark, which Gson writes as JSON keys "t" and "gait".
 */
package com.caldenor.galloper.network.models

import com.google.gson.annotations.SerializedName

data class GaitMarkDto(
    @SerializedName("t")    val t: Double,
    @SerializedName("gait") val gait: Int
)
