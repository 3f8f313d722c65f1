package com.caldenor.galloper

import android.media.AudioRecord
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.caldenor.galloper.network.ServiceLocator
import com.caldenor.galloper.network.sync.ExportRideWorker
import com.caldenor.galloper.storage.GalloperDatabase
import com.caldenor.galloper.storage.entities.GroundChangeEntity
import com.caldenor.galloper.storage.entities.MotionValueEntity
import com.caldenor.galloper.storage.entities.RideEntity
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech
import uploadserver.UploadServer

/**
 * Robolectric keeps one class loader for every test, so the app's singletons (database, API client,
 * WorkManager) are cleared after each test; the next test's GalloperApp builds them afresh. The app
 * talks to the upload server stand-in, started once on a free loopback port, and hears through
 * [Microphone].
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: GalloperApp get() = ApplicationProvider.getApplicationContext()
    protected val db: GalloperDatabase get() = GalloperDatabase.getDatabase(app)

    protected fun <T> dao(block: suspend GalloperDatabase.() -> T): T = runBlocking { db.block() }

    /** Lets the app's own threads work, running the main looper between looks. */
    protected fun waitFor(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    protected fun spoken(): List<String> =
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList } ?: emptyList()

    protected fun waitSpoken(text: String) = waitFor("«$text» spoken; heard ${spoken()}") { text in spoken() }

    protected fun insertFinishedRide(uuid: String, startedAtMs: Long, samples: Int = 0, vararg grounds: Pair<Double, Int>) = dao {
        rideDao().insertRide(RideEntity(uuid, startedAtMs, startedAtMs + 60_000, 60.0, "Арабская", 5, 1, samples))
        motionValueDao().insertBatch(List(samples) { MotionValueEntity(0, uuid, it * 0.02, 1.0, 2.0, 3.0, 0.1, 0.2, 0.3) })
        grounds.forEach { (t, ground) -> groundChangeDao().insert(GroundChangeEntity(0, uuid, t, ground)) }
    }

    /** Runs ExportRideWorker through the app's WorkManager, as a stopped ride does. */
    protected fun exportRide(uuid: String): File {
        val request = OneTimeWorkRequestBuilder<ExportRideWorker>()
            .setInputData(Data.Builder().putString(ExportRideWorker.KEY_RIDE_UUID, uuid).build()).build()
        val workManager = WorkManager.getInstance(app)
        workManager.enqueue(request)
        waitFor("export of $uuid") { workManager.getWorkInfoById(request.id).get()?.state == WorkInfo.State.SUCCEEDED }
        return File(ExportRideWorker.exportsDir(app), "$uuid.json.gz")
    }

    @Before
    fun plugMicrophone() {
        Microphone.reset()
        ShadowAudioRecord.setSourceProvider { record -> Microphone.also { it.records.add(record) } }
    }

    /** Outermost, so it runs after each subclass's compose rule has closed its activity. */
    @get:Rule(order = Int.MIN_VALUE)
    val resetApp = object : ExternalResource() {
        override fun after() {
            try {
                Host.stop()
            } finally {
                clear(GalloperDatabase::class.java, "instance")?.let { (it as GalloperDatabase).close() }
                clear(ServiceLocator::class.java, "retrofit")
                clear(ServiceLocator::class.java, "apiService")
                clear(WorkManagerImpl::class.java, "sDelegatedInstance")
                clear(WorkManagerImpl::class.java, "sDefaultInstance")
            }
        }
    }

    private fun clear(owner: Class<*>, field: String): Any? =
        owner.getDeclaredField(field).run {
            isAccessible = true
            get(null).also { set(null, null) }
        }

    companion object {
        const val TOKEN = "Bearer rider-token"
        lateinit var uploads: Path

        @BeforeClass
        @JvmStatic
        fun startUploadServer() {
            if (System.getProperty(ServiceLocator.BASE_URL_PROPERTY) != null) return
            uploads = Files.createTempDirectory("galloper-uploads")
            val server = UploadServer.start(0, uploads, TOKEN)
            System.setProperty(ServiceLocator.BASE_URL_PROPERTY, "http://127.0.0.1:${server.address.port}/")
        }
    }
}

/**
 * The audio the app's AudioRecord reads, in the speech stand-in's code: each spoken character is
 * one sample and silence (zeros) ends the utterance. Reads take 20 ms, like a real microphone.
 */
object Microphone : ShadowAudioRecord.AudioRecordSource {
    private val phrases = ConcurrentLinkedQueue<String>()
    /** Every AudioRecord the app has read from. */
    val records: MutableSet<AudioRecord> = ConcurrentHashMap.newKeySet()
    val reads = AtomicInteger()
    /** A read's error code while not 0, as from a microphone that is gone. */
    @Volatile var failure = 0

    fun say(text: String) = phrases.add(text)

    fun reset() {
        phrases.clear()
        records.clear()
        reads.set(0)
        failure = 0
    }

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        Thread.sleep(20)
        reads.incrementAndGet()
        if (failure != 0) return failure
        val text = phrases.poll() ?: ""
        for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = if (i < text.length) text[i].code.toShort() else 0
        return sizeInShorts
    }
}
