/*
 * Sets up the service locator when the app starts, then initializes WorkManager by hand. The
 * configuration gives WorkManager a worker factory built with the locator's API service.
 */
package com.caldenor.galloper

import android.app.Application
import android.util.Log
import androidx.work.Configuration
import androidx.work.WorkManager
import com.caldenor.galloper.network.ServiceLocator
import com.caldenor.galloper.network.sync.UploadRideWorkerFactory

/**
 * Application entry point that bootstraps dependencies such as [ServiceLocator] and WorkManager.
 */
class GalloperApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs before the configuration is built, because the worker factory takes its API service
        // from the locator.
        ServiceLocator.initialize(this)
        val configuration = Configuration.Builder()
            .setWorkerFactory(UploadRideWorkerFactory(ServiceLocator.provideApiService()))
            .setMinimumLoggingLevel(Log.INFO)
            .build()
        WorkManager.initialize(this, configuration)
    }
}
