/*
 * One exported motion sample, copied from a stored row's timestamp and its ax–az and gx–gz values;
 * Gson writes each value under its own short key.
 */
package com.caldenor.galloper.network.models

import com.google.gson.annotations.SerializedName

data class MotionValueDto(
    @SerializedName("t")  val t: Double,
    @SerializedName("ax") val ax: Double,
    @SerializedName("ay") val ay: Double,
    @SerializedName("az") val az: Double,
    @SerializedName("gx") val gx: Double,
    @SerializedName("gy") val gy: Double,
    @SerializedName("gz") val gz: Double,
)
