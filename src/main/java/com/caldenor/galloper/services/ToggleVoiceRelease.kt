package com.caldenor.galloper.services

import android.util.Log
import com.caldenor.galloper.voice.VoiceController

// Releases the voice controller, if any, logging instead of propagating failures.
internal class ToggleVoiceRelease(private val vc: VoiceController?) {
    suspend operator fun invoke() {
        try {
            // A null controller makes this a no-op.
            vc?.release()
        } catch (e: Throwable) {
            Log.e("GalloperSvc", "voice release failed", e)
        }
    }
}
