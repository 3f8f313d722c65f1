/*
 * Runs whole rides. The start button's intent reaches SensorService through Host, and the service
 * stores sensor data, ground changes and gait marks, speaks through TextToSpeech and keeps
 * SettingsStore's active-ride flag. Each user action is followed by Host.deliverServiceIntents,
 * because intents stay queued until then. Sensor events are pushed to the service's listener with
 * chosen nanosecond timestamps. Stopping a ride finalises its row and exports it through
 * ExportRideWorker as a gzip JSON file.
 */
package com.caldenor.galloper

import android.app.ForegroundServiceStartNotAllowedException
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.caldenor.galloper.data.SettingsStore
import com.caldenor.galloper.models.GaitType
import com.caldenor.galloper.models.GroundType
import com.caldenor.galloper.network.sync.ExportRideWorker
import com.caldenor.galloper.services.SensorService
import com.google.gson.JsonParser
import java.io.File
import java.util.zip.GZIPInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

class RideTest : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val sensorManager get() = app.getSystemService(SensorManager::class.java)!!

    @Before
    fun phone() {
        SettingsStore(app).setVoiceEnabled(false)
        // Registers the three sensor types so that getDefaultSensor finds them, both for the
        // service and for sensorEvent below.
        listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ROTATION_VECTOR)
            .forEach { shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(it)) }
    }

    /** Taps start, lets the service start the ride and the screen see it on its next poll. */
    private fun startRide(): String {
        compose.onNodeWithText(app.getString(R.string.btn_start_ride)).performClick()
        // peek leaves the intent queued so Host still delivers it; the ride id comes from the
        // intent the screen sent.
        val uuid = shadowOf(app).peekNextStartedService().getStringExtra(SensorService.EXTRA_RIDE_UUID)!!
        Host.deliverServiceIntents()
        waitFor("ride start") { SettingsStore(app).isRideActive() }
        compose.mainClock.advanceTimeBy(1_000)
        return uuid
    }

    private fun tap(label: String) {
        compose.onNodeWithText(label).performClick()
        Host.deliverServiceIntents()
    }

    /**
     * Builds one event for the default sensor of that type, with its timestamp in nanoseconds, and
     * hands it to every registered listener.
     */
    private fun sensorEvent(type: Int, tsNs: Long, vararg values: Float) = shadowOf(sensorManager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensorManager.getDefaultSensor(type)!!).setTimestamp(tsNs).setValues(values).build()
    )

    private fun View.keepsScreenOn(): Boolean =
        keepScreenOn || (this is ViewGroup && (0 until childCount).any { getChildAt(it).keepsScreenOn() })

    @Test
    fun startButtonStartsRideInForegroundAndShowsActivePanel() {
        val uuid = startRide()
        val service = Host.service!!

        val ride = dao { rideDao().getRide(uuid) }!!
        // With no settings changed, the ride gets the default breed, level 5 and sand, and sand is
        // logged as the first ground change at 0.0 s.
        assertEquals(listOf(SettingsStore.DEFAULT_BREED, 5, GroundType.SAND.ordinal), listOf(ride.breed, ride.riderLevel, ride.initialGround))
        assertEquals(listOf(0.0 to GroundType.SAND.ordinal), dao { groundChangeDao().getForRide(uuid) }.map { it.timestamp to it.groundType })
        assertTrue(shadowOf(sensorManager).hasListener(service))
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        // Spoken even though phone() turned the voice setting off.
        waitSpoken("Заезд начат")
        compose.onNodeWithText("Идёт запись").assertIsDisplayed()
        compose.onNodeWithText(app.getString(R.string.btn_stop_ride)).assertIsDisplayed()
        assertTrue(compose.activity.window.decorView.keepsScreenOn())
    }

    @Test
    fun serviceRefusedTheForegroundStopsItselfAndIsDestroyedQuietly() {
        // Built without an intent: create() alone must make the service stop itself when
        // startForeground throws, and destroy must then finish without throwing.
        val controller = Robolectric.buildService(SensorService::class.java)
        shadowOf(controller.get()).setThrowInStartForeground(ForegroundServiceStartNotAllowedException("started from the background"))
        assertTrue(shadowOf(controller.create().get()).isStoppedBySelf)
        controller.destroy()
    }

    @Test
    fun motionIsRotatedResampledTo50HzAndStored() {
        val uuid = startRide()
        // A quarter turn about z: the device's x axis points along the world's y axis.
        sensorEvent(Sensor.TYPE_ROTATION_VECTOR, 0, 0f, 0f, 0.70710677f, 0.70710677f)
        sensorEvent(Sensor.TYPE_GYROSCOPE, 0, 2f, 0f, 0f)
        // 101 readings of (1, 0, 0), one every 10 ms, span 0 to 1000 ms; resampled every 20 ms
        // starting at 20 ms, they give 50 rows at 20, 40, … 1000 ms.
        for (k in 0..100) sensorEvent(Sensor.TYPE_ACCELEROMETER, k * 10_000_000L, 1f, 0f, 0f)

        waitFor("50 samples stored") { SettingsStore(app).getActiveSampleCount() == 50 }
        val rows = dao { motionValueDao().getForRide(uuid) }
        // Timestamps are stored in seconds; multiplied by 1000 and rounded, they must run from 20
        // to 1000 ms.
        assertEquals((1..50).map { it * 20L }, rows.map { Math.round(it.timestamp * 1000) })
        rows.forEach {
            // The rotation maps x onto y, so acceleration (1, 0, 0) becomes (0, 1, 0), and the
            // single gyroscope reading (2, 0, 0), sent once at time 0, appears as (0, 2, 0) in
            // every row.
            assertEquals(0.0, it.ax, 1e-5); assertEquals(1.0, it.ay, 1e-5)
            assertEquals(0.0, it.gx, 1e-5); assertEquals(2.0, it.gy, 1e-5)
        }
        // Advancing the compose clock lets the screen poll again and show 50 samples and one
        // second elapsed.
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("Сэмплов: 50").assertIsDisplayed()
        compose.onNodeWithText("00:01").assertIsDisplayed()
    }

    @Test
    fun groundTileRecordsAndSpeaksTheGround() {
        val uuid = startRide()
        // The ride already holds its starting sand row, so the tap must add a second row, for
        // grass.
        tap("Трава")

        waitFor("ground change stored") { dao { groundChangeDao().getForRide(uuid) }.size == 2 }
        assertEquals(GroundType.GRASS.ordinal, dao { groundChangeDao().getForRide(uuid) }.last().groundType)
        waitSpoken("Грунт: Трава")
        assertEquals(GroundType.GRASS.ordinal, SettingsStore(app).getLastGround())
    }

    @Test
    fun gaitTileAndVolumeKeysMarkAndSpeakTheGait() {
        val uuid = startRide()
        tap("Рысь")
        // The activity turns each key press into a service intent; after trot, volume up gives
        // canter and volume down goes back to trot.
        waitSpoken("Рысь")
        compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        Host.deliverServiceIntents()
        waitSpoken("Галоп")
        compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        Host.deliverServiceIntents()

        waitFor("three gait marks") { dao { gaitMarkDao().countForRide(uuid) } == 3 }
        assertEquals(listOf(GaitType.TROT, GaitType.CANTER, GaitType.TROT).map { it.ordinal },
            dao { gaitMarkDao().getForRide(uuid) }.map { it.gait })
    }

    @Test
    fun stopButtonFinalizesExportsAndSpeaksDuration() {
        val uuid = startRide()
        // 31 readings, one every 20 ms, span 0 to 600 ms and give 30 samples, at 20 to 600 ms,
        // each with az 9.81.
        for (k in 0..30) sensorEvent(Sensor.TYPE_ACCELEROMETER, k * 20_000_000L, 0f, 0f, 9.81f)
        waitFor("samples written") { SettingsStore(app).getActiveSampleCount() == 30 }
        tap(app.getString(R.string.btn_stop_ride))

        val file = File(ExportRideWorker.exportsDir(app), "$uuid.json.gz")
        // The export runs through WorkManager after the stop, so this waits until the file size is
        // saved on the ride row.
        waitFor("export size saved") { dao { rideDao().getRide(uuid) }!!.fileSizeBytes > 0 }
        val ride = dao { rideDao().getRide(uuid) }!!
        assertTrue(ride.endedAtMs >= ride.startedAtMs)
        assertEquals(30, ride.sampleCount)
        assertEquals(file.length(), ride.fileSizeBytes)
        val json = GZIPInputStream(file.inputStream()).reader().readText()
        val payload = JsonParser.parseString(json).asJsonObject
        assertEquals(uuid, payload["ride_uuid"].asString)
        assertEquals(30, payload["motion_values"].asJsonArray.size())
        // The export writes az with five decimals; if it does not match, the failure message shows
        // the whole JSON.
        assertTrue(json, Regex("\"az\":9\\.81000").containsMatchIn(json))
        // A ride of under a minute is announced as 0 minutes.
        assertTrue(spoken().any { it.startsWith("Заезд завершён. Длительность: 0 минут") })
        assertTrue(!SettingsStore(app).isRideActive())
    }
}
