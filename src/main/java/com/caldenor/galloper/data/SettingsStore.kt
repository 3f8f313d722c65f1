/*
 * Stores the app's user choices (audio input source, last breed, ground, rider level and voice
 * control) in one private SharedPreferences file. Each getter supplies a default when its key is
 * absent, and each setter writes a single key. The file is opened by name from the application
 * context, so every instance reads and writes the same data. The active-ride flag and its sample
 * count can only be read here, because no method in this class writes them.
 */
package com.caldenor.galloper.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.caldenor.galloper.models.GroundType

class SettingsStore(context: Context) {

    /**
     * The application context is used so the store holds no reference to an Activity that is
     * passed in.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The elvis fallback covers a key stored as null. Any other saved string, even one that is
     * neither INPUT_BUILTIN nor INPUT_HEADSET, is returned as it is.
     */
    fun getInputSource(): String =
        prefs.getString(KEY_INPUT_SOURCE, INPUT_BUILTIN) ?: INPUT_BUILTIN

    fun setInputSource(source: String) {
        // The core-ktx edit block finishes with apply(), so the write is asynchronous and this
        // call returns before the value reaches disk.
        prefs.edit { putString(KEY_INPUT_SOURCE, source) }
    }

    fun getLastBreed(): String =
        prefs.getString(KEY_LAST_BREED, DEFAULT_BREED) ?: DEFAULT_BREED

    fun setLastBreed(breed: String) {
        prefs.edit { putString(KEY_LAST_BREED, breed) }
    }

    /** ID грунта (0..GroundType.entries.size-1). По умолчанию 1 = SAND (песок). */
    fun getLastGround(): Int = prefs.getInt(KEY_LAST_GROUND, GroundType.SAND.ordinal)

    /**
     * The id is stored without a range check. GroundType.fromId turns an out-of-range value into
     * NOT_SET when it is read back.
     */
    fun setLastGround(groundId: Int) {
        prefs.edit { putInt(KEY_LAST_GROUND, groundId) }
    }

    /** Уровень наездника. По умолчанию 5. */
    fun getLastRiderLevel(): Int = prefs.getInt(KEY_LAST_RIDER_LEVEL, DEFAULT_RIDER_LEVEL)

    fun setLastRiderLevel(levelId: Int) {
        prefs.edit { putInt(KEY_LAST_RIDER_LEVEL, levelId) }
    }

    /**
     * Управление голосом. По умолчанию — true (включено).
     */
    fun isVoiceEnabled(): Boolean = prefs.getBoolean(KEY_VOICE_ENABLED, true)

    fun setVoiceEnabled(enabled: Boolean) {
        prefs.edit { putBoolean(KEY_VOICE_ENABLED, enabled) }
    }

    fun isRideActive(): Boolean = prefs.getBoolean(KEY_ACTIVE_RIDE, false)

    /**
     * Returns 0 when no count has been stored.
     */
    fun getActiveSampleCount(): Int = prefs.getInt(KEY_ACTIVE_SAMPLE_COUNT, 0)

    companion object {
        const val PREFS_NAME = "galloper_settings"

        /** Порода по умолчанию — «не указана». */
        const val DEFAULT_BREED    = "Не указана"
        const val DEFAULT_RIDER_LEVEL = 5

        // setInputSource does not check its argument against these two values.
        const val INPUT_BUILTIN = "builtin"
        const val INPUT_HEADSET = "headset"

        const val KEY_INPUT_SOURCE         = "audio_input_source"
        const val KEY_LAST_BREED           = "last_breed"
        const val KEY_LAST_GROUND          = "last_ground"
        const val KEY_LAST_RIDER_LEVEL     = "last_rider_level"
        const val KEY_VOICE_ENABLED        = "voice_control_enabled"
        const val KEY_ACTIVE_RIDE          = "active_ride"
        const val KEY_ACTIVE_SAMPLE_COUNT  = "active_sample_count"
    }
}
