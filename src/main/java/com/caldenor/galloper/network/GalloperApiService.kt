package com.caldenor.galloper.network

import com.caldenor.galloper.network.models.UploadResponseDto
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/** API сервера для выгрузки заездов. */
interface GalloperApiService {

    /** Sends one ride export as the multipart part built by UploadRideWorker (field "file"). */
    @Multipart
    @POST("api/v1/datasets/upload")
    suspend fun uploadDataset(@Part file: MultipartBody.Part): Response<UploadResponseDto>
}
