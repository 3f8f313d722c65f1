/*
 * Lets WorkManager build both ride workers and hands the shared API service to UploadRideWorker,
 * which cannot be built without it.
 */
package com.caldenor.galloper.network.sync

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import com.caldenor.galloper.network.GalloperApiService

class UploadRideWorkerFactory(
    private val apiService: GalloperApiService
) : WorkerFactory() {

    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): ListenableWorker? {
        // Matches the fully qualified class name that WorkManager passes in.
        return when (workerClassName) {
            ExportRideWorker::class.java.name ->
                ExportRideWorker(appContext, workerParameters)

            UploadRideWorker::class.java.name ->
                UploadRideWorker(appContext, workerParameters, apiService)

            else -> null // отдадим дефолтной фабрике
        }
    }
}
