/*
 * Holds an error reply whose single JSON key "error" becomes the error property.
 */
package com.caldenor.galloper.network.models

import com.google.gson.annotations.SerializedName

data class UploadErrorDto(
    @SerializedName("error") val error: String,
)
