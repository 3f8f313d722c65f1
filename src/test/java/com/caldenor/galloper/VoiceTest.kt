/*
 * Drives the app by voice, feeding words through Microphone and checking the phrases spoken and
 * the rows stored. The first test switches the input to the headset and back, checking that
 * Bluetooth SCO follows the switch. It then runs a whole ride by voice (start, a gait, a ground, a
 * word that must get no reply, stop, an upload) and turns voice control off. The second test runs
 * the microphone check twice, first in silence and then with the check word.
 */
package com.caldenor.galloper

import android.media.AudioManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.caldenor.galloper.auth.TokenProvider
import com.caldenor.galloper.data.SettingsStore
import com.caldenor.galloper.models.GaitType
import com.caldenor.galloper.models.GroundType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class VoiceTest : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val audioManager get() = app.getSystemService(AudioManager::class.java)!!

    /**
     * Clicks the node labelled with the current source, then the one with the wanted source; both
     * arguments are string resource ids.
     */
    private fun chooseInput(current: Int, wanted: Int) {
        compose.onNodeWithText(app.getString(current)).performClick()
        compose.onNodeWithText(app.getString(wanted)).performClick()
        Host.deliverServiceIntents()
    }

    /** Says a word once no prompt is playing, since the recognizer is muted while TTS speaks. */
    private fun say(word: String) {
        waitFor("TTS silent") { !Host.service!!.tts.isSpeaking() }
        Thread.sleep(300)
        Microphone.say(word)
    }

    private fun rideUuids() = dao { rideDao().getAllCompletedRides() }.map { it.rideUuid }

    @Test
    fun voiceCommandsDriveTheRideAndVoiceOffReleasesTheRecognizer() {
        // GRASS is stored before the ride because the ground-change check below expects it ahead
        // of SAND.
        SettingsStore(app).setLastGround(GroundType.GRASS.ordinal)
        TokenProvider(app).saveAuthorization(TOKEN, 1, TokenProvider.MODE_TEST, null)
        chooseInput(R.string.input_source_builtin, R.string.input_source_headset)
        waitFor("listening on the headset") { Microphone.reads.get() > 0 }
        assertTrue(audioManager.isBluetoothScoOn)
        chooseInput(R.string.input_source_headset, R.string.input_source_builtin)
        // Two recordings in all: the headset one, and a new one after switching back.
        waitFor("listening restarted on the built-in mic") { Microphone.records.size == 2 }
        assertFalse(audioManager.isBluetoothScoOn)

        say("старт")
        waitFor("ride start") { SettingsStore(app).isRideActive() }
        waitSpoken("Заезд начат")
        say("рысь")
        waitSpoken("Рысь")
        say("песок")
        waitSpoken("Грунт: Песок")
        // The phrase count is taken before the word and again 500 ms after, which shows the word
        // got no reply.
        val heard = spoken().size
        say("лошадь")
        Thread.sleep(500)
        assertEquals(heard, spoken().size)
        say("конец")
        waitFor("ride stopped") { !SettingsStore(app).isRideActive() }
        // single() also fails unless exactly one ride has been completed.
        val uuid = rideUuids().single()
        assertEquals(listOf(GaitType.TROT.ordinal), dao { gaitMarkDao().getForRide(uuid) }.map { it.gait })
        assertEquals(listOf(GroundType.GRASS.ordinal, GroundType.SAND.ordinal), dao { groundChangeDao().getForRide(uuid) }.map { it.groundType })

        waitFor("export") { dao { rideDao().getRide(uuid) }!!.fileSizeBytes > 0 }
        // A second exported ride is added so that the pending list after the voice upload shows
        // only the just-finished ride was sent.
        insertFinishedRide("older-ride", 1_000, 5)
        exportRide("older-ride")
        say("выгрузка")
        waitFor("upload") { dao { rideDao().getRide(uuid) }!!.isUploaded }
        assertEquals(listOf("older-ride"), dao { rideDao().getPendingUploadUuids() })
        waitSpoken("Файл доставлен. Спасибо за вклад в науку")

        // onNode fails unless exactly one toggleable node exists; that node is taken to be the
        // voice switch.
        compose.onNode(isToggleable()).performClick()
        Host.deliverServiceIntents()
        waitSpoken("Голосовое управление выключено")
        // The microphone counts as released once its read count stays the same across 200 ms.
        waitFor("microphone released") { val reads = Microphone.reads.get(); Thread.sleep(200); reads == Microphone.reads.get() }
    }

    @Test
    fun micCheckSaysWhetherTheCheckWordWasHeard() {
        compose.onNodeWithText(app.getString(R.string.btn_check_mic)).performClick()
        Host.deliverServiceIntents()
        waitSpoken("Скажите: проверка")
        waitSpoken("Не слышу. Проверьте микрофон")

        compose.onNodeWithText(app.getString(R.string.btn_check_mic)).performClick()
        Host.deliverServiceIntents()
        // Prompts are counted because the first prompt is already in the spoken list.
        waitFor("second prompt") { spoken().count { it == "Скажите: проверка" } == 2 }
        say("проверка")
        waitSpoken("Слышу вас, продолжим")
    }
}
