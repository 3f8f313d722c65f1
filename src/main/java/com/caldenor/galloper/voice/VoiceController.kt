/*
 * Turns microphone audio into a small set of spoken commands with an offline Vosk model limited to
 * a fixed word grammar. startInitialization unpacks the model from assets into app storage and
 * loads it on an IO coroutine. startListening then builds a recognizer and an AudioRecord and
 * hands both to a capture coroutine. That coroutine feeds 16 kHz mono PCM to the recognizer and
 * sends the first known word of each final result, normalized, to onCommand. The volatile flags
 * are shared between callers and that coroutine; once release has run, both start methods do
 * nothing.
 */
package com.caldenor.galloper.voice

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer

/**
 * Callbacks may run on different threads: onReady and onCommand run on an IO thread, while onError
 * runs on Main, on the caller's thread or on IO, depending on where the failure happened.
 */
class VoiceController(
    private val context: Context,
    private val scope: CoroutineScope,
    private val onCommand: (String) -> Unit,
    private val onError: (String) -> Unit
) {

    companion object {
        const val INPUT_HEADSET = "headset"
        const val INPUT_BUILTIN = "builtin"

        private const val ASSET_MODEL_DIR = "vosk-model-small-ru-0.22"
        private const val MODEL_DIR_NAME = "vosk-model-small-ru-0.22"

        private const val SAMPLE_RATE = 16_000
        /**
         * At 16,000 samples per second, 2048 shorts is 128 ms of audio per read.
         */
        private const val BUFFER_SIZE_SHORTS = 2048

        /**
         * Upper bounds for waiting on a cancelled job. If a wait times out, teardown continues
         * anyway.
         */
        private const val SOURCE_SWITCH_WAIT_MS = 1_000L
        private const val INIT_CANCEL_WAIT_MS = 500L

        private const val CAPTURE_CANCEL_WAIT_MS = 1_500L

        // Словарь слов
        private val GRAMMAR_WORDS = arrayOf(
            "старт", "конец", "выгрузка", "проверка", "песок", "дёрн", "трава",
            "щебень", "асфальт", "горы", "снежно", "снежна", "снежное", "снежноя",
            "стоп", "шаг", "рысь", "галоп", "размашисто", "размашистый", "размашиста", "размашистая",
            "прыжок"
        )
    }

    /**
     * Set by startListening for the current session. The capture loop alone stops, releases and
     * closes the objects it was handed.
     */
    private var audioRecord: AudioRecord? = null
    private var captureJob: Job? = null

    @Volatile private var isRunning = false
    @Volatile private var muted = false
    @Volatile private var resetPending = false
    @Volatile private var released = false

    @Volatile private var inputSource: String = INPUT_BUILTIN

    // state
    @Volatile private var model: Model? = null
    @Volatile private var recognizer: Recognizer? = null

    private var initJob: Job? = null

    fun isInitialized(): Boolean = model != null
    fun isReleased(): Boolean = released
    // The capture loop can end on its own after a microphone error, leaving isRunning set.
    fun isListening(): Boolean = isRunning && captureJob?.isActive == true

    /**
     * A call made while loading is still in flight returns without keeping its onReady. When the
     * model is already loaded, onReady runs at once on the caller's thread.
     */
    fun startInitialization(onReady: () -> Unit) {
        if (released) return

        val existing = initJob
        if (existing?.isActive == true) return   // инициализация уже идёт
        if (model != null) {
            onReady()
            return
        }

        initJob = scope.launch(Dispatchers.IO) {
            val loaded = try {
                loadOrUnpackModel()
            } catch (t: Throwable) {
                t.printStackTrace()
                null
            }

            if (loaded != null) {
                // A model that finishes loading after release or cancellation is closed instead of
                // stored, so it does not outlive release.
                if (released || !isActive) {
                    try {
                        loaded.close()
                    } catch (_: Throwable) {

                    }
                    return@launch
                }
                model = loaded
                onReady()
            } else {
                withContext(Dispatchers.Main) {
                    onError("Не удалось загрузить голосовую модель")
                }
            }
        }
    }

    /**
     * Each session gets a new Recognizer because the capture loop closes it when it ends.
     */
    fun startListening() {
        if (released) return
        if (isListening()) return
        val model = model
        if (model == null) {
            onError("Голосовая модель не загружена")
            return
        }

        // The grammar limits the recognizer's vocabulary to GRAMMAR_WORDS.
        val rec = try {
            Recognizer(model, SAMPLE_RATE.toFloat(), buildGrammar())
        } catch (t: Throwable) {
            onError("Ошибка создания распознавателя")
            return
        }

        val ar = createAudioRecord()
        if (ar == null) {
            try { rec.close() } catch (_: Throwable) {}
            onError("Не удалось инициализировать микрофон")
            return
        }

        // SCO
        if (inputSource == INPUT_HEADSET) {
            // SCO is started before the preferred device is chosen, so a Bluetooth headset mic can
            // appear among the inputs.
            startSco()
        }

        // Предпочитаемое устройство ввода
        pickPreferredDevice()?.let { runCatching { ar.setPreferredDevice(it) } }

        // The fields are set before the launch so that setInputSource and release can reach this
        // session's record and job.
        recognizer = rec
        audioRecord = ar
        isRunning = true

        captureJob = scope.launch(Dispatchers.IO) {
            runCaptureLoop(ar, rec)
        }
    }

    // CAPTURE LOOP

    private suspend fun runCaptureLoop(ar: AudioRecord, rec: Recognizer) {
        val buf = ShortArray(BUFFER_SIZE_SHORTS)

        try {
            ar.startRecording()
        } catch (t: Throwable) {
            onError("Не удалось запустить запись с микрофона")
            try { ar.release() } catch (_: Throwable) {}
            try { rec.close() } catch (_: Throwable) {}
            return
        }

        try {
            while (coroutineContext.isActive && isRunning) {
                // A thrown read becomes -1, which equals AudioRecord.ERROR; every negative code ends
                // the loop, and a zero-length read just retries.
                val n = runCatching { ar.read(buf, 0, buf.size) }.getOrDefault(-1)
                if (n <= 0) {
                    if (n < 0) {
                        onError("Ошибка чтения микрофона")
                        break
                    }
                    continue
                }

                // While muted, audio is still read and then dropped, so the recorder keeps
                // draining its buffer.
                if (muted) continue
                if (resetPending) {
                    resetPending = false
                    runCatching { rec.reset() }
                }

                // acceptWaveForm returns true when an utterance has ended. Only then is the final
                // result read; partial results are never used.
                val accepted = runCatching { rec.acceptWaveForm(buf, n) }.getOrDefault(false)
                if (!accepted) continue

                val json = runCatching { rec.result }.getOrDefault("")
                handleRecognizerJson(json)
            }
        } finally {
            // Cleanup runs on every exit, whether by error, isRunning, or cancellation. This is
            // why the other methods only clear their references.
            runCatching { if (ar.recordingState == AudioRecord.RECORDSTATE_RECORDING) ar.stop() }
            runCatching { ar.release() }
            runCatching { rec.close() }
        }
    }

    /**
     * Produces a JSON array of the words, for example ["старт","конец",…], which is the grammar
     * format Vosk accepts.
     */
    private fun buildGrammar(): String {
        val arr = JSONArray().apply {
            GRAMMAR_WORDS.forEach { put(it) }
        }
        return arr.toString()
    }

    /**
     * For {"text":"шаг рысь"} the words are ["шаг","рысь"]. "шаг" is matched first, so
     * onCommand("шаг") is called and "рысь" is ignored: at most one command is sent per utterance.
     * Malformed JSON is swallowed by runCatching.
     */
    private fun handleRecognizerJson(json: String) {
        if (json.isEmpty() || muted) return

        runCatching {
            val text = JSONObject(json).optString("text", "")
                .trim()

            if (text.isEmpty()) return

            val words = text.split(Regex("\\s+"))

            for (raw in words) {
                if (raw in GRAMMAR_WORDS) {
                    val normalized = normalizeCommand(raw) ?: continue
                    onCommand(normalized)
                    break
                }
            }
        }
    }

    /**
     * Folds spelling variants into one command, for example "размашистая" becomes "иноходь". Every
     * other grammar word maps to itself, and words outside the list give null.
     */
    private fun normalizeCommand(w: String): String? = when (w) {
        "снежно", "снежна", "снежное", "снежноя" -> "снежно"
        "размашисто", "размашиста", "размашистый", "размашистая" -> "иноходь"
        "щебень" -> "щебень"
        "горы" -> "горы"
        "дёрн" -> "дёрн"
        "асфальт" -> "асфальт"
        "стоп" -> "стоп"
        "шаг" -> "шаг"
        "рысь" -> "рысь"
        "галоп" -> "галоп"
        "конец" -> "конец"
        "песок" -> "песок"
        "старт" -> "старт"
        "трава" -> "трава"
        "выгрузка" -> "выгрузка"
        "проверка" -> "проверка"
        "прыжок" -> "прыжок"
        else -> null
    }

    /**
     * Asks for twice the platform minimum buffer. A recorder that fails to reach STATE_INITIALIZED
     * is released and reported as null.
     */
    private fun createAudioRecord(): AudioRecord? {
        val min = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        if (min <= 0) return null

        val ar = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                min * 2
            )
        }.getOrNull() ?: return null

        if (ar.state != AudioRecord.STATE_INITIALIZED) {
            ar.release()
            return null
        }

        return ar
    }

    // SOURCES

    fun setInputSource(source: String) {
        // When capture is not running, the new source is only stored and takes effect at the next
        // startListening. Otherwise the current session is torn down and restarted on the new
        // source.
        if (source == inputSource) return
        inputSource = source

        if (!isRunning) return

        val job = captureJob
        isRunning = false
        // stop() wakes a read that is blocked, so the loop can see isRunning == false and finish.
        runCatching { audioRecord?.stop() }
        if (job != null) {
            runCatching { job.cancel() }
        }

        scope.launch(Dispatchers.IO) {
            runCatching {
                withTimeoutOrNull(SOURCE_SWITCH_WAIT_MS) { job?.join() }
            }

            // освобождаем ресурсы
            audioRecord = null
            recognizer = null
            captureJob = null

            stopSco()
            // Gives the audio route a short pause after SCO stops, before the restart. isRunning
            // is false by then, so startListening goes ahead unless release has run.
            delay(150)

            startListening()
        }
    }

    /**
     * Returns the first input of the wanted kind. With no match it returns null, and the recorder
     * keeps the system's default input.
     */
    private fun pickPreferredDevice(): AudioDeviceInfo? {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return null
        val devices = runCatching { am.getDevices(AudioManager.GET_DEVICES_INPUTS) }.getOrNull() ?: return null

        return when (inputSource) {
            INPUT_HEADSET -> devices.firstOrNull {
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                        it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                        it.type == AudioDeviceInfo.TYPE_USB_HEADSET
            }
            else -> devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
        }
    }

    // BLUETOOTH SCO

    private fun startSco() {
        runCatching {
            // Inside the inline runCatching, this return leaves startSco itself when no
            // AudioManager is available.
            val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            am.startBluetoothSco()
            am.isBluetoothScoOn = true
        }
    }

    private fun stopSco() {
        runCatching {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            am.stopBluetoothSco()
            am.isBluetoothScoOn = false
        }
    }

    // LIFECYCLE

    private suspend fun loadOrUnpackModel(): Model? = withContext(Dispatchers.IO) {
        // The marker is created only after a full copy. A copy cut short leaves no marker, so the
        // directory is wiped and copied again next time. If the model fails to load, the marker is
        // deleted so the next load unpacks again.
        val modelDir = File(context.filesDir, MODEL_DIR_NAME)
        val marker = File(modelDir, ".unpacked")

        if (!marker.exists()) {
            try {
                if (modelDir.exists()) modelDir.deleteRecursively()
                modelDir.mkdirs()
                copyAssetDir(ASSET_MODEL_DIR, modelDir)
                marker.createNewFile()
            } catch (t: Throwable) {
                t.printStackTrace()
                return@withContext null
            }
        }

        try {
            Model(modelDir.absolutePath)
        } catch (t: Throwable) {
            t.printStackTrace()
            runCatching { marker.delete() }
            null
        }
    }

    private fun copyAssetDir(assetPath: String, targetDir: File) {
        val assets = context.assets
        // AssetManager lists no entries for a file, so an empty list is copied as a single file,
        // while a non-empty one is recursed into as a directory.
        val list = assets.list(assetPath) ?: return

        if (list.isEmpty()) {
            targetDir.parentFile?.mkdirs()
            assets.open(assetPath).use { inp ->
                FileOutputStream(targetDir).use { out ->
                    inp.copyTo(out)
                }
            }
            return
        }

        targetDir.mkdirs()
        for (name in list) {
            copyAssetDir("$assetPath/$name", File(targetDir, name))
        }
    }

    fun mute() { muted = true }

    /**
     * Clears speech held from before mute so it cannot join the next utterance. The capture loop
     * does the reset before its next feed, since it alone uses and closes the recognizer.
     */
    fun unmute() {
        // Clears speech held from before mute so it cannot join the next utterance. The capture
        // loop does the reset before its next feed, since it alone uses and closes the recognizer.
        resetPending = true
        muted = false
    }

    /**
     * The order matters. released is set first so that start calls and a load still in flight
     * stop. Init is cancelled, then capture is stopped and awaited, and only after that is the
     * model closed, because the recognizer was built from it.
     */
    suspend fun release() {
        if (released) return
        released = true

        val j = initJob
        j?.cancel()
        runCatching { withTimeoutOrNull(INIT_CANCEL_WAIT_MS) { j?.join() } }
        initJob = null

        isRunning = false

        // быстро разбудить capture-поток
        runCatching { audioRecord?.stop() }

        val cj = captureJob
        cj?.cancel()
        runCatching { withTimeoutOrNull(CAPTURE_CANCEL_WAIT_MS) { cj?.join() } }
        captureJob = null

        stopSco()

        runCatching { model?.close() }
        model = null
        audioRecord = null
        recognizer = null

        // Resets mute so the flag does not carry past release.
        muted = false
    }
}
