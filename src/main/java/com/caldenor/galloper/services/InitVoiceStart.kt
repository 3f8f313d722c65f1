package com.caldenor.galloper.services

import android.util.Log
import com.caldenor.galloper.voice.VoiceController

// Starts voice listening and the TTS mute cycle for the given controller.
internal class InitVoiceStart(
    private val vc: VoiceController,
    private val service: SensorService,
) : () -> Unit {
    override operator fun invoke() {
        // Set the input source before listening starts, so listening uses the service's current
        // source.
        vc.setInputSource(service.getInputSource())
        vc.startListening()
        service.startTtsMuteCycle(vc)
        Log.i("GalloperSvc", "Voice listening started")
    }
}
