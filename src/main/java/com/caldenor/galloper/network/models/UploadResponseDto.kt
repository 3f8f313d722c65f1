/*
 * Maps the status, id and size keys of an upload reply onto typed properties through Gson
 * annotations.
 */
package com.caldenor.galloper.network.models

import com.google.gson.annotations.SerializedName

data class UploadResponseDto(
    @SerializedName("status") val status: String,
    @SerializedName("id") val id: String,
    @SerializedName("size") val size: Long,
)
