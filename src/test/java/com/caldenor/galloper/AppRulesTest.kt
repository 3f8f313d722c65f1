/*
 * Robolectric tests on the shared AppTest base, run against the real application. They check
 * settings defaults and token rules, and that speech happens only between initialization and
 * release. They check that volume keys cycle gaits by starting SensorService, how UploadRideWorker
 * maps API outcomes to WorkManager results, and how VoiceController filters and normalises
 * recognised words. The upload test builds its worker through the app's factory around a FakeApi,
 * so no network is touched.
 */
package com.caldenor.galloper

import android.media.AudioRecord
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import androidx.test.core.app.ActivityScenario
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.workDataOf
import com.caldenor.galloper.auth.TokenProvider
import com.caldenor.galloper.data.SettingsStore
import com.caldenor.galloper.models.GaitType
import com.caldenor.galloper.network.GalloperApiService
import com.caldenor.galloper.network.models.UploadResponseDto
import com.caldenor.galloper.network.sync.UploadRideWorker
import com.caldenor.galloper.network.sync.UploadRideWorkerFactory
import com.caldenor.galloper.services.SensorService
import com.caldenor.galloper.voice.TtsController
import com.caldenor.galloper.voice.VoiceController
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.MultipartBody
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTextToSpeech
import retrofit2.Response

class AppRulesTest : AppTest() {

    @Test
    fun settingsAndAuthorizationDefaultsAndCompetitionId() {
        val store = SettingsStore(app)
        assertEquals(listOf<Any>(SettingsStore.DEFAULT_BREED, 5, 1, true, "builtin", false, 0),
            listOf(store.getLastBreed(), store.getLastRiderLevel(), store.getLastGround(), store.isVoiceEnabled(),
                store.getInputSource(), store.isRideActive(), store.getActiveSampleCount()))
        // The default breed must equal the first entry of the breeds resource array.
        assertEquals(SettingsStore.DEFAULT_BREED, app.resources.getStringArray(R.array.breeds_array)[0])

        val tokens = TokenProvider(app)
        assertFalse(tokens.hasAuthorization())
        // The competition id is kept only in MODE_COMPETITION: test mode yields null even when an
        // id is given.
        tokens.saveAuthorization("Bearer a", 3, TokenProvider.MODE_COMPETITION, 12)
        assertEquals(12, tokens.getActiveCompetitionId())
        tokens.saveAuthorization("Bearer a", 3, TokenProvider.MODE_TEST, null)
        assertNull(tokens.getActiveCompetitionId())
        // A blank token leaves no authorization, and the id of -1 in test mode still reads back as
        // null.
        tokens.saveAuthorization(" ", 3, TokenProvider.MODE_TEST, -1)
        assertNull(tokens.getActiveCompetitionId())
        assertFalse(tokens.hasAuthorization())
    }

    @Test
    fun ttsSpeaksOnlyBetweenInitAndRelease() {
        val tts = TtsController(app)
        // Before initialize(), nothing is spoken, and speakThen runs its callback at once.
        tts.sayRideStarted()
        var called = false
        tts.speakThen("x") { called = true }
        assertTrue(called)
        tts.initialize()
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        tts.sayRideStarted()
        // After initialize() but before onInit reports SUCCESS, the engine still has not spoken.
        assertNull(shadowOf(engine).lastSpokenText)
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        val done = mutableListOf<String>()
        tts.speakThen("один") { done += "один" }
        tts.speakThen("два") { done += "два" }
        // Both callbacks run only once the main looper drains, and they run in the order they were
        // queued.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("один", "два"), done)
        tts.sayRideFinished(2, 0)
        assertEquals("Заезд завершён. Длительность: 2 минут", shadowOf(engine).lastSpokenText)
        assertTrue(tts.isSpeaking())
        tts.release()
        assertFalse(tts.isReady() || tts.isSpeaking())
        tts.sayRideStarted()
        // The count is 3: the two queued phrases plus the ride-finished text. The sayRideStarted
        // call after release added nothing.
        assertEquals(3, shadowOf(engine).spokenTextList.size)
        assertTrue(shadowOf(engine).isShutdown)
    }

    @Test
    fun volumeKeysCycleGaitsAndWrap() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            activity.isRideActive = true
            // Returns the gait ordinal of the next started SensorService intent, or -9 when the
            // extra is missing.
            fun press(keyCode: Int): Int {
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
                return shadowOf(app).nextStartedService.getIntExtra(SensorService.EXTRA_GAIT_ORDINAL, -9)
            }
            val up = KeyEvent.KEYCODE_VOLUME_UP
            val down = KeyEvent.KEYCODE_VOLUME_DOWN
            // Starting from STAND, up gives WALK and down gives STAND. Down from STAND wraps to
            // JUMP, the last gait offered (UNKNOWN is skipped). Up from JUMP wraps back to STAND.
            assertEquals(GaitType.WALK.ordinal, press(up))
            assertEquals(GaitType.STAND.ordinal, press(down))
            assertEquals(GaitType.JUMP.ordinal, press(down))
            assertEquals(GaitType.STAND.ordinal, press(up))
            activity.isRideActive = false
            // With no active ride, the key starts no service.
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, up))
            assertNull(shadowOf(app).nextStartedService)
        }.close()
    }

    private class FakeApi(val answer: () -> Response<UploadResponseDto>) : GalloperApiService {
        var calls = 0
        /**
         * calls grows only after answer() returns, so an answer that throws leaves it unchanged.
         */
        override suspend fun uploadDataset(file: MultipartBody.Part): Response<UploadResponseDto> = answer().also { calls++ }
    }

    /** Builds the worker through the app's factory, as WorkManager does, and runs it once. */
    private fun upload(uuid: String, api: FakeApi): ListenableWorker.Result = runBlocking {
        val factory = UploadRideWorkerFactory(api)
        // The executors run tasks on the calling thread, so doWork finishes inside runBlocking.
        // The progress and foreground updaters return futures that never complete.
        val params = WorkerParameters(
            UUID.randomUUID(), workDataOf(UploadRideWorker.KEY_RIDE_UUID to uuid), emptyList(), WorkerParameters.RuntimeExtras(),
            0, 0, Runnable::run, Dispatchers.Default, WorkManagerTaskExecutor(Runnable::run), factory,
            { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() },
        )
        (factory.createWorker(app, UploadRideWorker::class.java.name, params) as UploadRideWorker).doWork()
    }

    @Test
    fun uploadWorkerFailsOnMissingExportAndClientErrorsRetriesOtherwise() {
        fun error(code: Int, body: String) = FakeApi { Response.error(code, body.toResponseBody()) }
        val ok = FakeApi { Response.success(UploadResponseDto("stored", "r", 10)) }
        // A ride id with no stored ride fails without calling the API, so calls stays 0.
        assertEquals(ListenableWorker.Result.failure(), upload("absent", ok))
        assertEquals(0, ok.calls)

        insertFinishedRide("r", 1_000, 3)
        exportRide("r")
        // A 422 response fails for good, and the log carries the error field parsed from the JSON
        // body.
        assertEquals(ListenableWorker.Result.failure(), upload("r", error(422, "{\"error\":\"bad export\"}")))
        assertTrue(ShadowLog.getLogsForTag("UploadRideWorker").any { it.msg == "upload failed: 422 bad export" })
        // A 503 response with a non-JSON body is retried, and the log uses the fallback message.
        assertEquals(ListenableWorker.Result.retry(), upload("r", error(503, "not json")))
        assertTrue(ShadowLog.getLogsForTag("UploadRideWorker").any { it.msg == "upload failed: 503 неизвестная ошибка" })
        // A thrown IOException is retried, and the ride stays not uploaded until an upload
        // succeeds.
        assertEquals(ListenableWorker.Result.retry(), upload("r", FakeApi { throw IOException("offline") }))
        assertFalse(dao { rideDao().getRide("r") }!!.isUploaded)
        // The success response marks the ride uploaded in the database.
        assertEquals(ListenableWorker.Result.success(), upload("r", ok))
        assertTrue(dao { rideDao().getRide("r") }!!.isUploaded)
    }

    @Test
    fun voiceControllerKeepsGrammarWordsNormalizedFirstWordOnlyAndNothingWhileMuted() {
        // SupervisorJob keeps one failing child from cancelling the controller's other coroutines;
        // the scope is cancelled at the end of the test.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val commands = java.util.concurrent.CopyOnWriteArrayList<String>()
        val vc = VoiceController(app, scope, onCommand = { commands += it }, onError = { commands += "error: $it" })
        vc.startInitialization { vc.startListening() }
        waitFor("listening") { vc.isListening() }

        // Four phrases give three commands. The first two words are normalised, and only the first
        // grammar word of the three-word phrase counts. The lone word outside the grammar gives
        // nothing.
        for (phrase in listOf("снежное", "размашистая", "лошадь рысь шаг", "лошадь")) Microphone.say(phrase)
        waitFor("three commands") { commands.size == 3 }
        vc.mute()
        val reads = Microphone.reads.get()
        Microphone.say("старт")
        // While muted, the microphone is still read (at least two more reads), but no command is
        // emitted.
        waitFor("muted word read") { Microphone.reads.get() >= reads + 2 }
        vc.unmute()
        Microphone.say("конец")
        waitFor("fourth command") { commands.size == 4 }
        assertEquals(listOf("снежно", "иноходь", "рысь", "конец"), commands)

        // A dead-object read error is reported through onError and stops listening until
        // startListening is called again.
        Microphone.failure = AudioRecord.ERROR_DEAD_OBJECT
        waitFor("read error reported") { "error: Ошибка чтения микрофона" in commands }
        assertFalse(vc.isListening())
        Microphone.failure = 0
        vc.startListening()
        Microphone.say("шаг")
        waitFor("heard after restart") { commands.last() == "шаг" }
        // release suspends, so it runs in runBlocking before the released state is checked.
        runBlocking { vc.release() }
        assertTrue(vc.isReleased() && !vc.isListening())
        scope.cancel()
    }
}
