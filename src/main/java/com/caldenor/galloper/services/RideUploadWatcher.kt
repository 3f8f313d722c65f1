/*
 * Suspends until the named unique work has a WorkInfo in a finished state, then voices success or
 * an error through the service's TTS. Cancellation propagates without any announcement, while any
 * other failure is logged and voiced as an error.
 */
package com.caldenor.galloper.services

import android.util.Log
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull

// Waits for the unique upload work to reach a finished state and voices the outcome.
internal class RideUploadWatcher(
    private val workManager: WorkManager,
    private val uniqueName: String,
    private val service: SensorService,
) {
    suspend operator fun invoke() {
        try {
            // Emissions with an empty work list are skipped, and only the first WorkInfo of each
            // list is checked. The first() call keeps suspending until that WorkInfo's state is
            // finished.
            val info = workManager.getWorkInfosForUniqueWorkFlow(uniqueName)
                .mapNotNull { list -> list.firstOrNull() }
                .first { wi -> wi.state.isFinished }
            when (info.state) {
                WorkInfo.State.SUCCEEDED -> service.tts.sayUploadSuccess()
                WorkInfo.State.FAILED -> service.tts.sayUploadError("сервер отклонил пакет")
                WorkInfo.State.CANCELLED -> service.tts.sayUploadError("загрузка отменена")
                else -> service.tts.sayUploadError("неизвестная ошибка")
            }
        } catch (e: CancellationException) {
            // The service is stopping; no outcome is voiced.
            throw e
        } catch (e: Throwable) {
            Log.e("GalloperSvc", "upload subscription failed", e)
            service.tts.sayUploadError("сбой при отправке")
        }
    }
}
