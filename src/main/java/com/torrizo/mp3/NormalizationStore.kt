/*
 * Persists the normalisation switch and one gain per track in a private preferences file, with
 * each gain stored under a key built from the track id.
 */
package com.torrizo.mp3

import android.content.Context

/** Whether normalisation is on, and the gain in dB suggested for each analysed track id. */
class NormalizationStore(context: Context) {
    private val prefs = context.getSharedPreferences("danke_player_v10_normalization", Context.MODE_PRIVATE)

    fun enabled(): Boolean = prefs.getBoolean("enabled", false)
    fun setEnabled(enabled: Boolean) { prefs.edit().putBoolean("enabled", enabled).apply() }

    /**
     * A track with no saved gain reads as 0 dB.
     */
    fun gainDb(id: Long): Float = prefs.getFloat("gain_$id", 0f)
    fun saveGain(id: Long, gainDb: Float) { prefs.edit().putFloat("gain_$id", gainDb).apply() }
}
