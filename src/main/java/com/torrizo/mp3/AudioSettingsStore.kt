/*
 * Persists effect settings in private shared preferences and reads them back as one AudioFxPrefs,
 * with defaults for missing keys.
 */
package com.torrizo.mp3

import android.content.Context

class AudioSettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("danke_player_v4_audio", Context.MODE_PRIVATE)

    fun load(): AudioFxPrefs = AudioFxPrefs(
        bass = prefs.getInt("bass", 0),
        loudnessMb = prefs.getInt("loudness", 0),
        curve = (0..4).map { prefs.getInt("eq_$it", 0) },
        preset = prefs.getString("preset", "FLAT") ?: "FLAT"
    )

    fun saveBass(value: Int) { prefs.edit().putInt("bass", value.coerceIn(0, 100)).apply() }
    fun saveLoudness(value: Int) { prefs.edit().putInt("loudness", value.coerceIn(0, 1_200)).apply() }
    /**
     * Always writes five eq keys: missing entries become 0 and each value is clamped to -100..100,
     * so load gets five points.
     */
    fun saveCurve(values: List<Int>, preset: String = "CUSTOM") {
        val editor = prefs.edit().putString("preset", preset)
        for (i in 0..4) editor.putInt("eq_$i", values.getOrElse(i) { 0 }.coerceIn(-100, 100))
        editor.apply()
    }
}
