/*
 * Drives MainActivity through its compose rule and checks the main screen, the settings panel and
 * the help and shutdown dialogs. A settings tap sends a start-service intent; one test drains and
 * inspects these intents, and another hands them to SensorService through Host. Values the screen
 * keeps are read back through SettingsStore and must survive an activity recreate.
 */
package com.caldenor.galloper

import android.Manifest
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.work.impl.WorkManagerImpl
import com.caldenor.galloper.data.SettingsStore
import com.caldenor.galloper.network.ServiceLocator
import com.caldenor.galloper.network.sync.UploadRideWorkerFactory
import com.caldenor.galloper.services.SensorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainScreenTest : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Looks labels up in the app's string resources, so the checks follow whatever text those
     * resources hold.
     */
    private fun text(id: Int) = app.getString(id)

    /**
     * Takes queued start-service intents until the queue returns null, in the order the screen
     * sent them; an intent taken here is gone from the queue that Host.deliverServiceIntents
     * reads.
     */
    private fun sentIntents(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedService }.toList()

    @Test
    fun startShowsMainScreenAndAsksForPermissions() {
        compose.onNodeWithText(text(R.string.settings_title)).assertIsDisplayed()
        compose.onNodeWithText(text(R.string.label_breed)).assertIsDisplayed()
        compose.onNodeWithText(text(R.string.rides_empty)).assertIsDisplayed()
        compose.onNodeWithText(text(R.string.btn_start_ride)).assertIsDisplayed()

        val asked = shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList()
        // containsAll lets the activity ask for more permissions than these two.
        assertTrue(asked.containsAll(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)))
        assertTrue(WorkManagerImpl.getInstance(app).configuration.workerFactory is UploadRideWorkerFactory)
        // Has no assertion: the test passes as long as this call returns without throwing while
        // the base URL property is set.
        ServiceLocator.provideApiService()
    }

    @Test
    fun settingsAreSentKeptForNextLaunchAndLockedDuringRide() {
        compose.onNodeWithText(SettingsStore.DEFAULT_BREED).performClick()
        compose.onNodeWithText("Донская").performClick()
        // The slider is found by its SetProgress action; the 8 set here is read back below as
        // rider level 8.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(8f) }
        compose.onNodeWithText(text(R.string.input_source_builtin)).performClick()
        compose.onNodeWithText(text(R.string.input_source_headset)).performClick()
        compose.onNodeWithText(text(R.string.btn_check_mic)).performClick()
        // onNode needs exactly one toggleable node, the voice switch; one click stores voice as
        // off.
        compose.onNode(isToggleable()).performClick()

        val sent = sentIntents()
        // Breed and level changes send no intent; only the input source, the mic check and the
        // voice switch do, in click order.
        assertEquals(
            listOf(SensorService.ACTION_SET_INPUT_SOURCE, SensorService.ACTION_CHECK_MIC, SensorService.ACTION_TOGGLE_VOICE),
            sent.map { it.action },
        )
        assertEquals("headset", sent[0].getStringExtra(SensorService.EXTRA_INPUT_SOURCE))
        // With true as the fallback, a missing extra fails this check too, so the intent must
        // carry false.
        assertFalse(sent[2].getBooleanExtra(SensorService.EXTRA_VOICE_ENABLED, true))
        val store = SettingsStore(app)
        assertEquals(listOf("Донская", 8, false, "headset"),
            listOf(store.getLastBreed(), store.getLastRiderLevel(), store.isVoiceEnabled(), store.getInputSource()))

        // After the recreate, the breed, level and voice labels below can only come from stored
        // values.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Донская").assertIsDisplayed()
        compose.onNodeWithText("Значение: 8").assertIsDisplayed()
        compose.onNodeWithText("Выключено").assertIsDisplayed()

        // Marks a ride active directly in the preferences, using commit so the write lands before
        // the recreate; the rebuilt screen then shows the stop button and disables the voice
        // switch and the slider, with no service running.
        app.getSharedPreferences(SettingsStore.PREFS_NAME, 0).edit().putBoolean(SettingsStore.KEY_ACTIVE_RIDE, true).commit()
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText(text(R.string.btn_stop_ride)).assertIsDisplayed()
        compose.onNode(isToggleable()).assertIsNotEnabled()
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).assertIsNotEnabled()
    }

    @Test
    fun helpDialogAndShutdownStopTheServiceAndCloseTheApp() {
        SettingsStore(app).setVoiceEnabled(false)
        compose.onNodeWithText(text(R.string.btn_start_ride)).performClick()
        Host.deliverServiceIntents()
        waitFor("ride start") { SettingsStore(app).isRideActive() }

        // Indexes 0 and 1 pick the help and shutdown buttons by their place among clickable nodes,
        // so a clickable node added before them shifts both.
        compose.onAllNodes(hasClickAction())[0].performClick()
        compose.onNodeWithText("CaldeNor").assertIsDisplayed()
        compose.onNodeWithText("Got it").performClick()
        compose.onNodeWithText("CaldeNor").assertDoesNotExist()

        compose.onAllNodes(hasClickAction())[1].performClick()
        compose.onNodeWithText("полностью закроется", substring = true).assertIsDisplayed()
        compose.onNodeWithText("SÍ").performClick()
        // Delivers the intent from the confirm button; the service stops itself, and Host then
        // destroys it and drops its reference.
        Host.deliverServiceIntents()

        assertNull(Host.service)
        assertTrue(compose.activity.isFinishing)
        assertFalse(SettingsStore(app).isRideActive())
        // Shutting down during a ride leaves that ride in the database as a completed ride.
        assertEquals(1, dao { rideDao().getAllCompletedRides() }.size)
    }
}
