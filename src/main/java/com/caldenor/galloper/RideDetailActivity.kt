/*
 * Shows the detail screen for one ride. The ride is picked by a UUID passed in the launching
 * intent's extra. The database is opened lazily and handed, together with that UUID, to the
 * composable host.
 */
package com.caldenor.galloper

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.caldenor.galloper.storage.GalloperDatabase
import com.caldenor.galloper.ui.theme.GalloperTheme

/**
 * Hosts the detailed view of a ride.
 */
class RideDetailActivity : ComponentActivity() {

    /**
     * Created on first access only, so the database is not opened when the activity finishes
     * early.
     */
    private val database by lazy {
        GalloperDatabase.getDatabase(applicationContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rideUuid = intent.getStringExtra(EXTRA_RIDE_UUID)
        // Without a UUID there is no ride to show, so the activity closes before any content is
        // set.
        if (rideUuid == null) {
            finish()
            return
        }

        setContent {
            GalloperTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    RideDetailHost(rideUuid = rideUuid, database = database)
                }
            }
        }
    }

    companion object {
        /**
         * Intent extra key under which callers must put the ride UUID.
         */
        const val EXTRA_RIDE_UUID = "extra_ride_uuid"
    }
}
