/*
 * Keeps the API authorization header, the active horse, mode and optional competition, and a sync
 * flag in one private SharedPreferences file. saveAuthorization writes the session values in a
 * single edit. The getters read them back with fallbacks, and clear wipes every key, including the
 * sync flag.
 */
package com.caldenor.galloper.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Stores authentication data required to authorize API calls.
 */
class TokenProvider(context: Context) {

    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Returns null until an authorization has been saved.
     */
    fun getAuthorizationHeader(): String? = prefs.getString(KEY_AUTH_HEADER, null)

    /**
     * A whitespace-only header counts as absent as well as a missing one.
     */
    fun hasAuthorization(): Boolean = !getAuthorizationHeader().isNullOrBlank()

    fun saveAuthorization(authorizationHeader: String, horseId: Int, mode: String, competitionId: Int?) {
        prefs.edit {
            putString(KEY_AUTH_HEADER, authorizationHeader)
            putInt(KEY_HORSE_ID, horseId)
            putString(KEY_MODE, mode)
            // A null competition removes the key, so getActiveCompetitionId falls back to the -1
            // sentinel and returns null.
            if (competitionId == null) {
                remove(KEY_COMPETITION_ID)
            } else {
                putInt(KEY_COMPETITION_ID, competitionId)
            }
        }
    }

    /**
     * Returns 0 when no horse has been saved.
     */
    fun getActiveHorseId(): Int = prefs.getInt(KEY_HORSE_ID, 0)

    /**
     * Falls back to MODE_TEST when no mode has been saved.
     */
    fun getActiveMode(): String = prefs.getString(KEY_MODE, MODE_TEST) ?: MODE_TEST

    fun getActiveCompetitionId(): Int? {
        // A stored competition id of -1 cannot be told apart from a missing one, so it also yields
        // null.
        val raw = prefs.getInt(KEY_COMPETITION_ID, VALUE_NOT_SET)
        return if (raw == VALUE_NOT_SET) null else raw
    }

    fun clear() {
        // Also drops the sync flag, so isSyncEnabled returns false afterwards.
        prefs.edit { clear() }
    }

    fun isSyncEnabled(): Boolean = prefs.getBoolean(KEY_SYNC_ENABLED, false)

    fun setSyncEnabled(enabled: Boolean) {
        prefs.edit { putBoolean(KEY_SYNC_ENABLED, enabled) }
    }

    companion object {
        private const val PREFS_NAME = "galloper_auth"
        private const val KEY_AUTH_HEADER = "auth_header"
        private const val KEY_SYNC_ENABLED = "sync_enabled"
        private const val KEY_HORSE_ID = "active_horse_id"
        private const val KEY_MODE = "active_mode"
        private const val KEY_COMPETITION_ID = "active_competition_id"
        private const val VALUE_NOT_SET = -1
        const val MODE_TEST = "test"
        const val MODE_COMPETITION = "competition"
    }
}
