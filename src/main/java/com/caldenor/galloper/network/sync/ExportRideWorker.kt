/*
 * Writes one ride, named by the UUID in the work input, as gzip-compressed JSON to
 * "<uuid>.json.gz" in the app's external exports folder, then stores that file's size on the ride.
 * The exportsDir helper builds the same folder path, so other code can find the file from the UUID
 * alone.
 */
package com.caldenor.galloper.network.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.caldenor.galloper.network.ServiceLocator
import com.caldenor.galloper.network.models.PayloadBuilder
import com.caldenor.galloper.storage.GalloperDatabase
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.zip.GZIPOutputStream

class ExportRideWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    companion object {
        const val KEY_RIDE_UUID = "KEY_RIDE_UUID"
        const val EXPORTS_DIR = "exports"
        fun exportsDir(context: Context) = File(context.getExternalFilesDir(null), EXPORTS_DIR)
    }

    private val db = GalloperDatabase.getDatabase(appContext)

    override suspend fun doWork(): Result {
        // A missing UUID fails for good, because retrying would see the same input.
        val uuid = inputData.getString(KEY_RIDE_UUID) ?: return Result.failure()
        return try {
            // A null payload ends as success with no file written.
            val payload = PayloadBuilder.build(db, uuid) ?: return Result.success() // нечего экспортировать
            val dir = File(applicationContext.getExternalFilesDir(null), EXPORTS_DIR)
            if (!dir.exists() && !dir.mkdirs()) return Result.retry()

            val out = File(dir, "$uuid.json.gz")
            // Closing the writer also closes the gzip stream, which writes its trailer;
            // out.length() is read after that, so it is the final compressed size.
            GZIPOutputStream(FileOutputStream(out)).use { gz ->
                OutputStreamWriter(gz, Charsets.UTF_8).use { w ->
                    ServiceLocator.provideGson().toJson(payload, w)
                }
            }
            // Сохраняем размер файла экспорта поездки
            db.rideDao().setFileSize(uuid, out.length())
            Result.success()
        } catch (e: Throwable) {
            // Any error, including from the DAO, asks for a retry; FileOutputStream truncates the
            // file, so a partial one is overwritten on the next run.
            e.printStackTrace()
            Result.retry()
        }
    }
}
