package com.caldenor.galloper

import android.speech.tts.TextToSpeech
import com.caldenor.galloper.services.SensorService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Android's part, which Robolectric leaves to the caller: every intent the app hands to
 * startService goes to one running SensorService, created on the first one and destroyed once it
 * stops itself. The TTS engine reports ready as soon as the service creates it.
 */
object Host {
    private var controller: ServiceController<SensorService>? = null
    private var startId = 0

    val service: SensorService? get() = controller?.get()

    fun deliverServiceIntents() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val running = controller ?: Robolectric.buildService(SensorService::class.java, intent).create().also {
                controller = it
                ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { tts ->
                    shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
                }
            }
            running.withIntent(intent).startCommand(0, ++startId)
            if (shadowOf(running.get()).isStoppedBySelf) stop()
        }
    }

    fun stop() {
        controller?.destroy()
        controller = null
    }
}
