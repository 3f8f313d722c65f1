package com.caldenor.galloper.services

import com.caldenor.galloper.voice.VoiceController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Polls TTS every 100 ms and mutes voice input while TTS is speaking, until the
// scope is cancelled or the controller is released.
internal suspend fun CoroutineScope.ttsMuteCycle(vc: VoiceController, service: SensorService) {
    // Starts unmuted, so the first poll mutes only if TTS is already speaking.
    var muted = false
    while (isActive && !vc.isReleased()) {
        val speaking = service.tts.isSpeaking()
        // mute/unmute run only on a change, not on every 100 ms poll.
        if (speaking != muted) {
            if (speaking) vc.mute() else vc.unmute()
            muted = speaking
        }
        // The delay is also where cancellation of the scope is picked up.
        delay(100L)
    }
}
