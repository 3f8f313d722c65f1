package com.caldenor.galloper.voice

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.caldenor.galloper.models.GaitType
import com.caldenor.galloper.models.GroundType
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Обёртка над Android [TextToSpeech] для голосовых подсказок.
 *
 * Все методы безопасно вызываются до `initialize()` и после `release()` —
 * в этом случае они ничего не делают.
 */
class TtsController(private val context: Context) {

    private var tts: TextToSpeech? = null
    private val ready = AtomicBoolean(false)

    /** Устанавливается через UtteranceProgressListener.onStart/onDone. */
    private val speaking = AtomicBoolean(false)

    /**
     * После каждого speak помнит ожидаемое время окончания озвучки —
     * на случай, если движок не вызовет UtteranceProgressListener и
     * `speaking` залипнет в `true`.
     */
    @Volatile
    private var fallbackEndMs: Long = 0L

    /**
     * Колбэк, который нужно вызвать на Main, когда фраза из speakThen()
     * договорена. Срабатывает через UtteranceProgressListener
     * (onDone/onError/onStop) либо сразу при ошибке speak.
     */
    @Volatile
    private var onDoneCallback: (() -> Unit)? = null

    /** Id of the latest speakThen() phrase; only its end runs onDoneCallback. */
    @Volatile
    private var callbackUtteranceId: String? = null
    private var callbackCount = 0

    /** Handler на главном потоке для вызова колбэков. */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Вызывает ожидающий колбэк один раз на главном потоке. */
    private fun fireOnDone() {
        // Reading and clearing before posting lets a callback fire once, even if several listener
        // events report the same utterance. The post runs it on the main looper whatever thread
        // reported completion.
        val cb = onDoneCallback ?: return
        onDoneCallback = null
        mainHandler.post { cb() }
    }

    /**
     * Оценка времени окончания озвучки: 100 мс на символ плюс 500 мс запаса.
     */
    private fun markFallback(text: String) {
        // Example: "Заезд начат" is 11 characters, so 11*100+500 = 1600 ms from now.
        val durMs = text.length * 100L + 500L
        val newEnd = System.currentTimeMillis() + durMs
        // Не понижать уже назначенный, если за ним очередь.
        if (newEnd > fallbackEndMs) fallbackEndMs = newEnd
    }

    /** Был ли инициализирован и готов произносить фразы. */
    fun isReady(): Boolean = ready.get()

    /** Сейчас произносится фраза — либо реально (UtteranceProgressListener),
     *  либо по нашей оценке времени окончания. */
    fun isSpeaking(): Boolean {
        if (speaking.get()) return true
        // Until the estimate passes, this reports true even if onStart/onDone never arrive.
        // stop(), release() and failed speak calls reset it to 0.
        return System.currentTimeMillis() < fallbackEndMs
    }

    /**
     * Запускает инициализацию TextToSpeech. Можно вызвать несколько раз —
     * повторные вызовы безопасно игнорируются, если уже инициализировано.
     */
    fun initialize() {
        // A repeat call is ignored while an engine exists. After release() the field is null
        // again, so a new engine is created.
        if (tts != null) return
        // Status arrives asynchronously. Until SUCCESS, ready stays false and every speak* call is
        // dropped, except that speakThen runs its callback at once.
        tts = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // setLanguage может бросить исключение — не роняем приложение,
                // а пробуем запасной язык.
                val res = try {
                    tts?.setLanguage(Locale.getDefault())
                } catch (e: Throwable) {
                    TextToSpeech.LANG_NOT_SUPPORTED
                }
                // Only these two results trigger the Locale.US attempt, and its result is not
                // checked.
                if (res == TextToSpeech.LANG_MISSING_DATA ||
                    res == TextToSpeech.LANG_NOT_SUPPORTED
                ) {
                    try { tts?.setLanguage(Locale.US) } catch (_: Throwable) {}
                }
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) {
                        speaking.set(true)
                    }

                    override fun onDone(utteranceId: String?) {
                        speaking.set(false)
                        // Only the latest speakThen utterance runs the pending callback. Short and
                        // queued utterances only clear the speaking flag.
                        if (utteranceId == callbackUtteranceId) fireOnDone()
                    }

                    @Deprecated("Older Android")
                    override fun onError(utteranceId: String?) {
                        speaking.set(false)
                        if (utteranceId == callbackUtteranceId) fireOnDone()
                    }

                    override fun onStop(utteranceId: String?, interrupted: Boolean) {
                        speaking.set(false)
                        if (utteranceId == callbackUtteranceId) fireOnDone()
                    }
                })
                // Set last, so no phrase is spoken before the progress listener is installed.
                ready.set(true)
            } else {
                ready.set(false)
            }
        }
    }

    /** Освобождает ресурсы движка. После вызова все speak* — no-op. */
    fun release() {
        try {
            tts?.stop()
            tts?.shutdown()
        } catch (_: Throwable) { /* ignore — движок мог уже умереть */ }
        tts = null
        ready.set(false)
        speaking.set(false)
        fallbackEndMs = 0L
        onDoneCallback = null
    }

    /** Обычное произнесение — прерывает текущее (QUEUE_FLUSH). Колбэк не нужен. */
    fun speak(text: String) {
        if (!ready.get()) return
        // A flushed speakThen phrase loses its callback without running it. A later onStop for
        // that id then finds nothing to fire.
        onDoneCallback = null
        markFallback(text)
        try { tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_SHORT) }
        catch (_: Throwable) {
            // Clears the estimate so isSpeaking() does not report a phrase that never started.
            fallbackEndMs = 0L
        }
    }

    /**
     * Произнесение с колбэком после окончания фразы.
     * Если TTS не готов — колбэк вызывается сразу.
     * При ошибке speak колбэк вызывается на главном потоке.
     */
    fun speakThen(text: String, callback: () -> Unit) {
        if (!ready.get()) {
            // Runs synchronously on the caller's thread, not posted to main.
            callback()
            return
        }
        // An earlier speakThen phrase still playing is flushed below, so its callback runs now, as
        // its onStop would run it. The new phrase gets its own id, so that onStop fires nothing.
        fireOnDone()
        val utteranceId = UTTERANCE_CALLBACK + ++callbackCount
        callbackUtteranceId = utteranceId
        // Stored before speak so an onDone arriving right away already finds it.
        onDoneCallback = callback
        markFallback(text)
        try { tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId) }
        catch (_: Throwable) {
            fallbackEndMs = 0L
            fireOnDone()
        }
    }

    /**
     * Добавление фразы в очередь движка, не прерывая текущую.
     */
    fun speakQueued(text: String) {
        if (!ready.get()) return
        // A speakThen phrase still playing in front of this one will finish without running its
        // callback.
        onDoneCallback = null
        markFallback(text)
        try { tts?.speak(text, TextToSpeech.QUEUE_ADD, null, UTTERANCE_QUEUED) }
        catch (_: Throwable) { fallbackEndMs = 0L }
    }

    /** Останавливает текущую речь. */
    fun stop() {
        try { tts?.stop() } catch (_: Throwable) {}
        speaking.set(false)
        fallbackEndMs = 0L
        // Unlike a failed speakThen, the pending callback is dropped here, not invoked.
        onDoneCallback = null
    }

    // Готовые фразы.

    fun sayGait(gait: GaitType) = speak(nameForGait(gait))

    fun sayGround(ground: GroundType) = speak("Грунт: ${nameForGround(ground)}")

    fun sayModelLoading() = speak("Подготовка голосового движка")

    fun sayMicCheckPrompt() = speak("Скажите: проверка")

    fun sayMicCheckOk() = speak("Слышу вас, продолжим")

    fun sayMicCheckFail() = speak("Не слышу. Проверьте микрофон")

    fun sayRideStarted() = speak("Заезд начат")

    fun sayRideFinished(minutes: Int, seconds: Int) =
        speak(
            if (seconds == 0) "Заезд завершён. Длительность: $minutes минут"
            else "Заезд завершён. Длительность: $minutes минут $seconds секунд"
        )

    fun sayUploading() = speak("Отправляю")

    fun sayUploadSuccess() = speak("Файл доставлен. Спасибо за вклад в науку")

    fun sayUploadError(reason: String) = speak("Ошибка отправки: $reason")

    fun sayPermissionMissing() = speak("Нет разрешения на микрофон")

    fun sayVoiceDisabled() = speak("Голосовое управление выключено")

    // --- mapping enums to natural names ---

    private fun nameForGait(g: GaitType): String = when (g) {
        GaitType.STAND -> "Остановка"
        GaitType.WALK -> "Шаг"
        GaitType.TROT -> "Рысь"
        GaitType.CANTER -> "Галоп"
        GaitType.INOHOD -> "Размашисто, иноходь"
        GaitType.JUMP -> "Прыжок"
        GaitType.UNKNOWN -> "Неизвестно"
    }

    private fun nameForGround(g: GroundType): String = when (g) {
        GroundType.NOT_SET -> "Не указан"
        GroundType.SAND -> "Песок"
        GroundType.HARD_EARTH -> "Дёрн"
        GroundType.GRASS -> "Трава"
        GroundType.GRAVEL -> "Щебень"
        GroundType.ASPHALT -> "Асфальт"
        GroundType.MOUNTAIN_TRAIL -> "Горы"
        GroundType.SNOW -> "Снежно"
    }

    companion object {
        /**
         * speakThen() numbers its ids from UTTERANCE_CALLBACK, and the listener compares ids only
         * with the latest of them; the other two ids just mark which call issued the phrase.
         */
        private const val UTTERANCE_SHORT = "short"            // speak() — прерывает
        private const val UTTERANCE_CALLBACK = "callback"      // speakThen() — прерывает + колбэк
        private const val UTTERANCE_QUEUED = "queued"          // speakQueued() — встаёт в очередь
    }
}
