/*
 * Runs a foreground service that records a ride: once a ride starts it registers accelerometer,
 * gyroscope and rotation-vector listeners on a dedicated handler thread, rotates each reading by
 * the latest orientation quaternion and pushes it into an ImuResampler, whose output collects in a
 * MotionValueBuffer that a background writer coroutine drains into the database. Commands arrive
 * as intent actions through onStartCommand, or as recognized voice words that are routed to the
 * same handlers, and spoken feedback goes through TtsController. The volatile isRideActive flag
 * gates accelerometer sampling, the writer loop and the gait and ground handlers. Stopping a ride
 * unregisters the sensors, waits for the writer, flushes what remains, finalizes the ride row and
 * queues an export, while uploads run as unique WorkManager jobs.
 */
package com.caldenor.galloper.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.caldenor.galloper.MainActivity
import com.caldenor.galloper.R
import com.caldenor.galloper.data.SettingsStore
import com.caldenor.galloper.filters.DeviceOrientationFilter
import com.caldenor.galloper.models.GaitType
import com.caldenor.galloper.models.GroundType
import com.caldenor.galloper.network.sync.ExportRideWorker
import com.caldenor.galloper.network.sync.UploadRideWorker
import com.caldenor.galloper.processors.GaitMarkManager
import com.caldenor.galloper.processors.GroundManager
import com.caldenor.galloper.processors.ImuResampler
import com.caldenor.galloper.processors.MotionValue
import com.caldenor.galloper.processors.MotionValueBuffer
import com.caldenor.galloper.storage.GalloperDatabase
import com.caldenor.galloper.storage.dao.GaitMarkDao
import com.caldenor.galloper.storage.dao.GroundChangeDao
import com.caldenor.galloper.storage.dao.MotionValueDao
import com.caldenor.galloper.storage.dao.RideDao
import com.caldenor.galloper.storage.entities.MotionValueEntity
import com.caldenor.galloper.storage.entities.RideEntity
import com.caldenor.galloper.voice.TtsController
import com.caldenor.galloper.voice.VoiceController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * The service is its own SensorEventListener, so the same instance is registered in
 * registerSensors and unregistered at stop, shutdown and destroy; onBind returns null, so the
 * service is driven only by started intents.
 */
class SensorService : Service(), SensorEventListener {

    private lateinit var sensorManager: SensorManager
    private lateinit var sensorThread: HandlerThread
    private lateinit var sensorHandler: Handler
    /**
     * Timestamp in nanoseconds of the last accelerometer event that reached the resampler;
     * handleStopRide passes it to imuResampler.flush so the final partial interval is closed at
     * the last real sample.
     */
    private var lastEventNs: Long = 0L

    private lateinit var rideDao: RideDao
    private lateinit var motionValueDao: MotionValueDao
    private lateinit var groundChangeDao: GroundChangeDao
    private lateinit var gaitMarkDao: GaitMarkDao

    private lateinit var groundManager: GroundManager
    private lateinit var gaitMarkManager: GaitMarkManager
    internal lateinit var tts: TtsController

    /**
     * SupervisorJob keeps one failing child (writer, upload watcher, mic check) from cancelling
     * the others; the scope is cancelled in handleShutdown and onDestroy, which ends every
     * coroutine launched here.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Empty until the first ride starts; the writer skips batches while it is empty rather than
     * storing rows under no ride.
     */
    private var currentRideUuid: String = ""
    /**
     * Volatile because it is written by command handlers and the start coroutine and read on the
     * sensor thread and the IO writer coroutine.
     */
    @Volatile private var isRideActive = false

    // Voice control
    private var voiceController: VoiceController? = null
    private lateinit var prefs: SharedPreferences

    // Latest rotated gyroscope values, paired with each accelerometer sample
    private var lastGyroX = 0f; private var lastGyroY = 0f; private var lastGyroZ = 0f
    private var rideStartMs: Long = 0L
    private var currentBreed: String = ""

    // Resampled motion values waiting to be written to the database
    private val motionBuffer = MotionValueBuffer()
    private lateinit var imuResampler: ImuResampler
    private var writerJob: Job? = null
    /**
     * Rows inserted for the current ride: reset at start, increased by the writer and by the stop
     * flush, and passed to finalizeRide as the ride's sample count.
     */
    @Volatile private var localSampleCount: Int = 0
    /**
     * Orientation in w, x, y, z order, starting as the identity quaternion until the first
     * rotation-vector event replaces it.
     */
    private var currentQuaternion = floatArrayOf(1f, 0f, 0f, 0f)

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Foreground start comes first; if it throws, the service stops and returns before any
     * lateinit field below is set, which is the case onDestroy checks for.
     */
    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "onCreate")
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        try {
            startForegroundNotification()
        } catch (t: Throwable) {
            Log.e(TAG, "startForeground failed", t)
            stopSelf()
            return
        }

        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        // All sensor callbacks are delivered on this one thread through sensorHandler, so
        // onSensorChanged never runs concurrently with itself and the gyro and quaternion fields
        // need no locking.
        sensorThread = HandlerThread("GalloperSensors").also { it.start() }
        sensorHandler = Handler(sensorThread.looper)

        val db = GalloperDatabase.getDatabase(applicationContext)
        rideDao = db.rideDao()
        motionValueDao = db.motionValueDao()
        groundChangeDao = db.groundChangeDao()
        gaitMarkDao = db.gaitMarkDao()

        tts = TtsController(applicationContext)
        tts.initialize()

        // Both managers share serviceScope, so their database work is cancelled together with the
        // service.
        groundManager = GroundManager(groundChangeDao, serviceScope)
        gaitMarkManager = GaitMarkManager(gaitMarkDao, serviceScope)
        // The resampler's output callback appends each resampled MotionValue to motionBuffer,
        // which the writer coroutine drains.
        imuResampler = ImuResampler { motionBuffer.add(it) }

        // Collects ground changes for as long as the scope lives; the collector receives the
        // service and a BooleanRef whose element starts as true.
        serviceScope.launch {
            groundManager.current.collect(GroundTypeCollector(Ref.BooleanRef().apply { element = true }, this@SensorService))
        }

        // Voice defaults to enabled when the preference was never written.
        if (isVoiceEnabled()) {
            initVoice()
        } else {
            Log.i(TAG, "Voice control disabled in settings")
        }
    }

    /**
     * A restarted sticky service gets a null intent, which matches no action and so does nothing
     * but keep the service alive.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand action=${intent?.action}")
        try {
            when (intent?.action) {
                // Shutdown and stop-service return START_NOT_STICKY so the system does not
                // recreate the service they just stopped.
                ACTION_SHUTDOWN -> {
                    Log.i(TAG, "ACTION_SHUTDOWN received")
                    handleShutdown()
                    return START_NOT_STICKY
                }
                ACTION_STOP_SERVICE -> {
                    stopSelf()
                    return START_NOT_STICKY
                }
                ACTION_START_RIDE -> handleStartRide(intent)
                ACTION_STOP_RIDE -> handleStopRide()
                ACTION_GROUND_SET -> handleGroundSet(intent)
                ACTION_GAIT_MARK -> handleGaitMark(intent)
                ACTION_TOGGLE_VOICE -> handleToggleVoice(intent)
                ACTION_SET_INPUT_SOURCE -> handleSetInputSource(intent)
                ACTION_UPLOAD_RIDE -> handleUploadRide(intent)
                ACTION_CHECK_MIC -> handleMicCheck()
            }
        } catch (t: Throwable) {
            Log.e(TAG, "onStartCommand failed", t)
        }
        // Every other action, including an unknown or failed one, asks the system to recreate the
        // service if it is killed.
        return START_STICKY
    }

    /**
     * State for one microphone check: the job running it, whether words are currently diverted to
     * the check, and whether the check word was heard.
     */
    private var micCheckJob: Job? = null
    private var micCheckPending = false
    private var micCheckDetected = false

    /**
     * The check waits up to 5000 ms in 100 ms steps (50 polls) for TTS and up to 10000 ms (100
     * polls) for the recognizer to listen, speaks a prompt, then waits MIC_CHECK_SPEAK_MS + 3000 =
     * 5500 ms for onVoiceCommand to set micCheckDetected before speaking the result.
     */
    private fun handleMicCheck() {
        // A second request while one check is pending is ignored instead of restarting it.
        if (micCheckPending) return  // already running
        micCheckJob?.cancel()
        micCheckJob = serviceScope.launch {
            micCheckPending = true
            micCheckDetected = false

            // Wait for TTS
            var tWaited = 0L
            while (!tts.isReady() && tWaited < 5000L) {
                delay(100); tWaited += 100
            }
            if (!tts.isReady()) {
                Log.e(TAG, "TTS not ready for mic check")
                micCheckPending = false
                return@launch
            }

            // Wait for Vosk
            var wait = 0L
            // Re-reads voiceController on each poll, so a controller created by initVoice during
            // the wait is picked up.
            while ((voiceController == null || !voiceController!!.isListening()) && wait < 10000L) {
                delay(100); wait += 100
            }
            if (voiceController?.isListening() != true) {
                Log.e(TAG, "Vosk not ready for mic check")
                tts.speak("Голосовой движок ещё загружается")
                micCheckPending = false
                return@launch
            }

            // Speak the prompt
            tts.speak("Скажите: проверка")

            // Give the user time to hear the prompt and answer
            delay(MIC_CHECK_SPEAK_MS + 3000L)

            // Check result
            val detected = micCheckDetected
            // Clearing the flag returns recognized words to normal command handling in
            // onVoiceCommand.
            micCheckPending = false

            if (detected) {
                tts.sayMicCheckOk()
            } else {
                tts.sayMicCheckFail()
            }
        }
    }

    /**
     * Falls back to the built-in input both when the key is absent and when getString yields null.
     */
    internal fun getInputSource(): String = prefs.getString(KEY_INPUT_SOURCE, VoiceController.INPUT_BUILTIN) ?: VoiceController.INPUT_BUILTIN

    /**
     * The source is saved before it is applied, so a controller created later by initVoice can
     * read the same choice through getInputSource.
     */
    private fun handleSetInputSource(intent: Intent) {
        val source = intent.getStringExtra(EXTRA_INPUT_SOURCE) ?: VoiceController.INPUT_BUILTIN
        prefs.edit().putString(KEY_INPUT_SOURCE, source).apply()
        voiceController?.setInputSource(source)
    }

    private fun handleUploadRide(intent: Intent) {
        // An intent without a ride UUID is ignored.
        val uuid = intent.getStringExtra(EXTRA_RIDE_UUID) ?: return
        uploadRide(uuid)
    }

    /**
     * The choice is persisted first, so onCreate honours it after the service is recreated.
     */
    private fun handleToggleVoice(intent: Intent) {
        val enabled = intent.getBooleanExtra(EXTRA_VOICE_ENABLED, true)
        prefs.edit().putBoolean(KEY_VOICE_ENABLED, enabled).apply()
        Log.i(TAG, "handleToggleVoice enabled=$enabled, vc=${voiceController != null}")
        if (enabled) {
            // Enabling builds a controller only when none exists; otherwise the existing one
            // resumes listening.
            if (voiceController == null) initVoice() else voiceController!!.startListening()
            tts.speak("Голосовое управление включено")
        } else {
            // The field is cleared before the asynchronous release, so a later enable finds no
            // controller and builds a fresh one instead of reusing the one being released.
            val vc = voiceController
            voiceController = null
            serviceScope.launch { ToggleVoiceRelease(vc)() }
            tts.speak("Голосовое управление выключено")
        }
    }

    private fun isVoiceEnabled(): Boolean = prefs.getBoolean(KEY_VOICE_ENABLED, true)

    /**
     * Guarded so repeated enables or recreations do not build a second controller alongside the
     * first.
     */
    private fun initVoice() {
        if (voiceController != null) return
        val controller = VoiceController(
            context = applicationContext,
            scope = serviceScope,
            onCommand = { cmd -> onVoiceCommand(cmd) },
            onError = { msg ->
                Log.e(TAG, "voice error: $msg")
                tts.speak(msg)
            }
        )
        voiceController = controller
        // Initialization is asynchronous; the controller and the service are handed to
        // InitVoiceStart as the callback.
        controller.startInitialization(InitVoiceStart(controller, this))
    }

    /**
     * Runs ttsMuteCycle for the given controller in the service scope.
     */
    internal fun startTtsMuteCycle(vc: VoiceController) {
        serviceScope.launch { ttsMuteCycle(vc, this@SensorService) }
    }

    /**
     * Maps each recognized word to a gait, a ground type, or a ride or upload action; words not
     * listed are ignored, and during a mic check every word is consumed by the check.
     */
    private fun onVoiceCommand(command: String) {
        // During mic check only the check word counts as detection
        if (micCheckPending) {
            if (command == "проверка") micCheckDetected = true
            return
        }

        when (command) {
            "рысь" -> setGait(GaitType.TROT)
            "галоп" -> setGait(GaitType.CANTER)
            "иноходь" -> setGait(GaitType.INOHOD)
            "шаг" -> setGait(GaitType.WALK)
            "стоп" -> setGait(GaitType.STAND)
            "прыжок" -> setGait(GaitType.JUMP)
            "асфальт" -> setGround(GroundType.ASPHALT)
            "песок" -> setGround(GroundType.SAND)
            "снежно" -> setGround(GroundType.SNOW)
            "трава" -> setGround(GroundType.GRASS)
            "дёрн" -> setGround(GroundType.HARD_EARTH)
            "щебень" -> setGround(GroundType.GRAVEL)
            "горы" -> setGround(GroundType.MOUNTAIN_TRAIL)
            "старт" -> {
                // A spoken start builds the same intent an external caller would, with a new UUID
                // and the last saved breed, rider level and ground, and sends it through
                // onStartCommand so it takes the normal handleStartRide path.
                if (!isRideActive) {
                    val intent = Intent(this, SensorService::class.java).apply {
                        action = ACTION_START_RIDE
                        putExtra(EXTRA_RIDE_UUID, UUID.randomUUID().toString())
                        putExtra(EXTRA_BREED, prefs.getString(KEY_LAST_BREED, SettingsStore.DEFAULT_BREED))
                        putExtra(EXTRA_RIDER_LEVEL, prefs.getInt(KEY_LAST_RIDER_LEVEL, SettingsStore.DEFAULT_RIDER_LEVEL))
                        putExtra(EXTRA_INITIAL_GROUND, prefs.getInt(KEY_LAST_GROUND, GroundType.SAND.ordinal))
                    }
                    onStartCommand(intent, 0, 0)
                }
            }
            "конец" -> if (isRideActive) handleStopRide()
            "выгрузка" -> uploadLastRide()
        }
    }

    /**
     * Ignored outside a ride; otherwise records the gait ordinal and announces the gait.
     */
    private fun setGait(type: GaitType) {
        if (!isRideActive) return
        gaitMarkManager.mark(type.ordinal)
        tts.sayGait(type)
    }

    /**
     * Ignored outside a ride; unlike setGait, no speech is made here.
     */
    private fun setGround(type: GroundType) {
        if (!isRideActive) return
        groundManager.set(type.ordinal)
    }

    /**
     * Refused while a ride is recording; otherwise uploads the last element of the pending list
     * from the DAO.
     */
    private fun uploadLastRide() {
        if (isRideActive) {
            tts.speak("Сначала остановите заезд")
            return
        }
        serviceScope.launch {
            // A database error is treated as an empty list, so the rider hears that there is
            // nothing to upload.
            val pending = try { rideDao.getPendingUploadRides() } catch (t: Throwable) { emptyList() }
            val last = pending.lastOrNull()
            if (last == null) {
                tts.speak("Нет заездов для отправки")
                return@launch
            }
            uploadRide(last.rideUuid)
        }
    }

    private fun uploadRide(uuid: String) {
        tts.sayUploading()
        // With a unique name per ride and the KEEP policy, a second request for the same ride
        // while its work is still queued or running is dropped and the existing work continues;
        // the watcher is still launched for each call.
        val uniqueName = "upload_$uuid"
        val req = OneTimeWorkRequestBuilder<UploadRideWorker>()
            .setInputData(Data.Builder().putString(UploadRideWorker.KEY_RIDE_UUID, uuid).build())
            .build()
        val wm = WorkManager.getInstance(applicationContext)
        wm.enqueueUniqueWork(uniqueName, ExistingWorkPolicy.KEEP, req)
        // Watch the upload until it finishes and speak the outcome
        serviceScope.launch { RideUploadWatcher(wm, uniqueName, this@SensorService)() }
    }

    /**
     * Repeated starts during a ride are ignored; the ride row and both manager sessions must be
     * created before sensors are registered and the flag is set.
     */
    private fun handleStartRide(intent: Intent) {
        if (isRideActive) return
        currentRideUuid = intent.getStringExtra(EXTRA_RIDE_UUID) ?: UUID.randomUUID().toString()
        currentBreed = intent.getStringExtra(EXTRA_BREED) ?: SettingsStore.DEFAULT_BREED
        val riderLevel = intent.getIntExtra(EXTRA_RIDER_LEVEL, SettingsStore.DEFAULT_RIDER_LEVEL)
        val initGround = intent.getIntExtra(EXTRA_INITIAL_GROUND, GroundType.SAND.ordinal)

        // The buffer, sample count and resampler are reset before sensors are registered, so
        // nothing from a previous ride leaks into this one.
        rideStartMs = System.currentTimeMillis()
        motionBuffer.clear()
        localSampleCount = 0
        imuResampler.reset()

        // If the insert or a session start throws, the coroutine returns early, leaving sensors
        // unregistered and isRideActive false, so no samples are recorded for a ride row that may
        // not exist.
        serviceScope.launch {
            try {
                rideDao.insertRide(
                    RideEntity(
                        rideUuid = currentRideUuid,
                        startedAtMs = rideStartMs,
                        breed = currentBreed,
                        riderLevel = riderLevel,
                        initialGround = initGround,
                    )
                )
                groundManager.startSession(currentRideUuid, initGround, rideStartMs)
                gaitMarkManager.startSession(currentRideUuid, rideStartMs)
            } catch (t: Throwable) {
                Log.e(TAG, "failed to init ride", t)
                return@launch
            }
            registerSensors()
            // Set after registration; accelerometer events that arrive before this are dropped by
            // onSensorChanged.
            isRideActive = true
            // The writer loop checks isRideActive, so it must start after the flag is true or it
            // would exit at once.
            startWriter()
            tts.sayRideStarted()
            // Mark ride active in SharedPreferences
            prefs.edit().putBoolean(KEY_ACTIVE_RIDE, true).apply()
        }
    }

    /**
     * Polls the buffer every 100 ms while empty and inserts each drained batch under the current
     * ride UUID until the ride flag clears or the job is cancelled.
     */
    private fun startWriter() {
        // Cancels any previous writer so two loops never drain the same buffer.
        writerJob?.cancel()
        writerJob = serviceScope.launch(Dispatchers.IO) {
            while (isActive && isRideActive) {
                val batch = motionBuffer.drainForFlush()
                if (batch.isEmpty()) {
                    delay(100)
                    continue
                }
                val uuid = currentRideUuid
                if (uuid.isEmpty()) continue
                try {
                    val entities = batch.map { it.toEntity(uuid) }
                    motionValueDao.insertBatch(entities)
                    // The running count is also mirrored to preferences after each batch, so it
                    // reflects rows stored so far during the ride.
                    localSampleCount += batch.size
                    prefs.edit().putInt(KEY_ACTIVE_SAMPLE_COUNT, localSampleCount).apply()
                } catch (t: Throwable) {
                    Log.e(TAG, "insert failed", t)
                }
            }
        }
    }

    /**
     * Copies one resampled sample into a database row tagged with the given ride UUID.
     */
    private fun MotionValue.toEntity(rideUuid: String) = MotionValueEntity(
        rideUuid = rideUuid,
        timestamp = timestamp,
        ax = ax, ay = ay, az = az,
        gx = gx, gy = gy, gz = gz,
    )

    /**
     * No-op when no ride is active; otherwise stops recording, persists the tail of the data,
     * finalizes the ride, queues its export and announces the duration.
     */
    private fun handleStopRide() {
        if (!isRideActive) return
        // Unregistering before clearing the flag stops new sensor events, and clearing the flag
        // makes the writer loop exit after its current batch.
        sensorManager.unregisterListener(this)
        isRideActive = false

        val rideUuid = currentRideUuid
        val endTime = System.currentTimeMillis()
        // Milliseconds to seconds, e.g. an end 125 400 ms after start gives 125.4 s.
        val durationSec = (endTime - rideStartMs) / 1000.0

        // Wait for the writer to end, with the batch it may be inserting, then flush what remains.
        val writer = writerJob
        writerJob = null

        // Blocks the calling thread until the writer has finished and the final rows and ride
        // summary are written, so they are stored before sessions end and the export is queued.
        runBlocking(Dispatchers.IO) {
            try {
                writer?.join()
                // Flushing after the writer has joined means the resampler's last output lands in
                // the buffer and is drained by the next line rather than by the writer.
                imuResampler.flush(lastEventNs)
                val remaining = motionBuffer.drainForFlush()
                if (remaining.isNotEmpty()) {
                    val entities = remaining.map { it.toEntity(rideUuid) }
                    motionValueDao.insertBatch(entities)
                }
                // The remaining rows are added to the writer's count, so the finalized sample
                // count covers both paths.
                localSampleCount += remaining.size
                rideDao.finalizeRide(rideUuid, endTime, durationSec, localSampleCount)
            } catch (t: Throwable) {
                Log.e(TAG, "finalize failed", t)
            }
        }
        // Both ride flags in preferences are cleared whether or not finalization succeeded.
        prefs.edit().putInt(KEY_ACTIVE_SAMPLE_COUNT, 0).apply()
        prefs.edit().putBoolean(KEY_ACTIVE_RIDE, false).apply()

        enqueueExport(rideUuid)
        groundManager.endSession()
        gaitMarkManager.endSession()

        // Continuing the example, 125.4 s gives 2 minutes and 5 seconds, with the fractional
        // second dropped by toInt.
        val minutes = (durationSec / 60).toInt()
        val seconds = (durationSec % 60).toInt()
        tts.sayRideFinished(minutes, seconds)
    }

    /**
     * Not unique work: each call enqueues a separate export for the ride.
     */
    private fun enqueueExport(rideUuid: String) {
        val exportRequest = OneTimeWorkRequestBuilder<ExportRideWorker>()
            .setInputData(
                Data.Builder()
                    .putString(ExportRideWorker.KEY_RIDE_UUID, rideUuid)
                    .build()
            )
            .build()
        WorkManager.getInstance(applicationContext).enqueue(exportRequest)
    }

    /**
     * Each release step has its own try so one failure does not skip the rest, and stopForeground
     * removes the notification before the service stops itself.
     */
    private fun handleShutdown() {
        // best-effort flush + finalize, all wrapped in try/catch.
        try {
            if (isRideActive) handleStopRide()
        } catch (t: Throwable) { }
        // Voice release is a suspend call, so it runs blocking here to finish before the scope is
        // cancelled below.
        runBlocking {
            try { voiceController?.release() } catch (t: Throwable) { }
        }
        voiceController = null
        try { sensorManager.unregisterListener(this) } catch (t: Throwable) { }
        try { sensorThread.quitSafely() } catch (t: Throwable) { }
        try { tts.release() } catch (t: Throwable) { }
        try { serviceScope.cancel() } catch (t: Throwable) { }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Ignored outside a ride; the ordinal, or -1 when the extra is missing, is passed to the
     * ground manager.
     */
    private fun handleGroundSet(intent: Intent) {
        if (!isRideActive) return
        val ordinal = intent.getIntExtra(EXTRA_GROUND_ORDINAL, -1)
        groundManager.set(ordinal)
    }

    private fun handleGaitMark(intent: Intent) {
        if (!isRideActive) return
        val ordinal = intent.getIntExtra(EXTRA_GAIT_ORDINAL, -1)
        // Only ordinals 0 to 7 are recorded; speech is made only when the ordinal also names an
        // existing GaitType entry.
        if (ordinal in 0..7) {
            gaitMarkManager.mark(ordinal)
            GaitType.entries.getOrNull(ordinal)?.let { tts.sayGait(it) }
        }
    }

    /**
     * Releases the sensor listener, thread, voice controller and TTS, then cancels the scope.
     */
    override fun onDestroy() {
        Log.i(TAG, "onDestroy")
        // After a failed startForeground, onCreate returned before sensors, voice and TTS existed.
        if (!::sensorManager.isInitialized) {
            serviceScope.cancel()
            super.onDestroy()
            return
        }
        sensorManager.unregisterListener(this)
        try { sensorThread.quitSafely() } catch (t: Throwable) { }
        // Voice release runs blocking so it completes before TTS is released and the scope is
        // cancelled.
        runBlocking {
            try { voiceController?.release() } catch (t: Throwable) { Log.e(TAG, "voice release failed", t) }
        }
        voiceController = null
        tts.release()
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * Each sensor is registered only if the device has it, so a missing gyroscope or rotation
     * vector leaves the matching values at their last or initial state.
     */
    private fun registerSensors() {
        val accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val gyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        val rot = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        // samplingPeriodUs is only a hint; the actual rate may differ.
        accel?.let { sensorManager.registerListener(this, it, SENSOR_PERIOD_US, sensorHandler) }
        gyro?.let { sensorManager.registerListener(this, it, SENSOR_PERIOD_US, sensorHandler) }
        rot?.let { sensorManager.registerListener(this, it, SENSOR_PERIOD_US, sensorHandler) }
    }

    /**
     * Rotation and gyro events only update cached state; the accelerometer event is the one that
     * produces a sample, paired with the most recent gyro reading.
     */
    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR -> {
                if (event.values.size >= 4) {
                    // Android rotation-vector values are x, y, z, w; they are reordered here to w,
                    // x, y, z, and events with fewer than four values leave the previous
                    // quaternion in place.
                    currentQuaternion = floatArrayOf(
                        event.values[3], event.values[0], event.values[1], event.values[2]
                    )
                }
            }
            Sensor.TYPE_GYROSCOPE -> {
                // Gyro readings are rotated by the same quaternion as acceleration so both vectors
                // share one frame.
                val rotated = DeviceOrientationFilter.rotateVectorByQuaternion(event.values, currentQuaternion)
                lastGyroX = rotated[0]; lastGyroY = rotated[1]; lastGyroZ = rotated[2]
            }
            Sensor.TYPE_ACCELEROMETER -> {
                // Accelerometer events are dropped until the ride flag is set, which also ignores
                // any events still queued after stop.
                if (!isRideActive) return
                val rotated = DeviceOrientationFilter.rotateVectorByQuaternion(event.values, currentQuaternion)
                // Stored before the push so handleStopRide flushes at the timestamp of the last
                // sample the resampler received.
                lastEventNs = event.timestamp
                imuResampler.push(
                    tsNs = event.timestamp,
                    ax = rotated[0], ay = rotated[1], az = rotated[2],
                    gx = lastGyroX, gy = lastGyroY, gz = lastGyroZ,
                )
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Creates the notification channel on Android O and later, builds an ongoing low-importance
     * notification that opens MainActivity, and enters the foreground.
     */
    private fun startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                getString(R.string.notif_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }

        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // FLAG_IMMUTABLE is combined with FLAG_UPDATE_CURRENT so the same request code reuses the
        // PendingIntent with current extras.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification: Notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(getString(R.string.notif_text))
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .build()

        // On Android R and later the service declares both microphone and data-sync types; on
        // older versions only the microphone type is passed.
        val serviceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        } else {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, serviceType)
    }

    /**
     * Intent actions and extras form the public command interface of the service; preference keys
     * and timing stay private.
     */
    companion object {
        private const val TAG = "GalloperSvc"
        private const val NOTIFICATION_CHANNEL_ID = "galloper_ride_channel"
        private const val NOTIFICATION_ID = 1
        // 20 000 µs = 50 Hz
        private const val SENSOR_PERIOD_US = 20_000

        const val ACTION_START_RIDE = "com.caldenor.galloper.action.START_RIDE"
        const val ACTION_STOP_RIDE = "com.caldenor.galloper.action.STOP_RIDE"
        const val ACTION_GROUND_SET = "com.caldenor.galloper.action.GROUND_SET"
        const val ACTION_SHUTDOWN = "com.caldenor.galloper.action.SHUTDOWN"
        const val ACTION_GAIT_MARK = "com.caldenor.galloper.action.GAIT_MARK"
        const val ACTION_TOGGLE_VOICE = "com.caldenor.galloper.action.TOGGLE_VOICE"
        const val ACTION_SET_INPUT_SOURCE = "com.caldenor.galloper.action.SET_INPUT_SOURCE"
        const val ACTION_STOP_SERVICE = "com.caldenor.galloper.action.STOP_SERVICE"
        const val ACTION_UPLOAD_RIDE = "com.caldenor.galloper.action.UPLOAD_RIDE"
        const val ACTION_CHECK_MIC = "com.caldenor.galloper.action.CHECK_MIC"

        const val EXTRA_VOICE_ENABLED = "extra_voice_enabled"
        const val EXTRA_INPUT_SOURCE = "extra_input_source"
        const val EXTRA_RIDE_UUID = "extra_ride_uuid"
        const val EXTRA_BREED = "extra_breed"
        const val EXTRA_RIDER_LEVEL = "extra_rider_level"
        const val EXTRA_INITIAL_GROUND = "extra_initial_ground"
        const val EXTRA_GROUND_ORDINAL = "extra_ground_ordinal"
        const val EXTRA_GAIT_ORDINAL = "extra_gait_ordinal"

        // SharedPreferences
        private const val PREFS_NAME = "galloper_settings"
        /**
         * Keys read and written in the shared preferences file named by PREFS_NAME.
         */
        private const val KEY_INPUT_SOURCE = "audio_input_source"
        private const val KEY_VOICE_ENABLED = "voice_control_enabled"
        /**
         * Written during a ride and reset at stop: the active flag and the number of rows stored
         * so far.
         */
        private const val KEY_ACTIVE_RIDE = "active_ride"
        private const val KEY_ACTIVE_SAMPLE_COUNT = "active_sample_count"
        private const val KEY_LAST_BREED = "last_breed"
        private const val KEY_LAST_RIDER_LEVEL = "last_rider_level"
        private const val KEY_LAST_GROUND = "last_ground"

        // Mic check timing
        private const val MIC_CHECK_SPEAK_MS = 2500L
    }
}
