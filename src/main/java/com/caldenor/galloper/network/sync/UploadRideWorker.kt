/*
 * Uploads the gzip export that ExportRideWorker wrote for a ride, then marks the ride uploaded in
 * the database. It finds the file by the same exportsDir folder and "<uuid>.json.gz" name, so the
 * export has to run first. The API service comes in through the constructor, which is why a custom
 * worker factory builds this worker. A successful response records the current time as the upload
 * time, a 4xx response fails, and other responses or exceptions retry.
 */
package com.caldenor.galloper.network.sync

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.caldenor.galloper.network.GalloperApiService
import com.caldenor.galloper.network.ServiceLocator
import com.caldenor.galloper.network.models.UploadErrorDto
import com.caldenor.galloper.storage.GalloperDatabase
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class UploadRideWorker(
    appContext: Context,
    params: WorkerParameters,
    private val apiService: GalloperApiService,
) : CoroutineWorker(appContext, params) {

    companion object {
        const val KEY_RIDE_UUID = "KEY_RIDE_UUID"
        private const val TAG = "UploadRideWorker"
    }

    private val db = GalloperDatabase.getDatabase(appContext)

    /** Извлекает сообщение об ошибке из тела ответа сервера. */
    private fun parseError(bodyText: String?): String {
        if (bodyText.isNullOrBlank()) return "неизвестная ошибка"
        return try {
            val parsed = ServiceLocator.provideGson()
                .fromJson(bodyText, UploadErrorDto::class.java)
            parsed?.error ?: "неизвестная ошибка"
        } catch (_: Throwable) {
            "неизвестная ошибка"
        }
    }

    override suspend fun doWork(): Result {
        val uuid = inputData.getString(KEY_RIDE_UUID) ?: return Result.failure()
        return try {
            val dir = ExportRideWorker.exportsDir(applicationContext)
            val gz = File(dir, "$uuid.json.gz")
            // Without an export there is nothing to upload, so this fails and does not retry.
            if (!gz.exists()) {
                // нет экспорта — ничего не делаем
                return Result.failure()
            }

            // multipart/form-data
            val fileReq = gz.asRequestBody("application/gzip".toMediaType())
            // The server receives the file in the form field "file", under the same UUID-based
            // file name used on disk.
            val part = MultipartBody.Part.createFormData("file", "$uuid.json.gz", fileReq)

            val response = apiService.uploadDataset(part)
            if (response.isSuccessful) {
                // отметить в БД как загруженное
                db.rideDao().markUploaded(uuid, System.currentTimeMillis())
                Result.success()
            } else {
                // errorBody() can be null, and then parseError falls back to its default text.
                val errText = parseError(response.errorBody()?.string())
                Log.w(TAG, "upload failed: ${response.code()} $errText")

                // 4xx — без повторов, остальное — повтор
                if (response.code() in 400..499) Result.failure() else Result.retry()
            }
        } catch (e: Throwable) {
            // Network errors and other exceptions lead to a retry, just like non-4xx responses.
            e.printStackTrace()
            Result.retry()
        }
    }
}
