/*
 * Drives bass boost, loudness gain and a multi-band equalizer on one audio session. attach
 * releases any earlier effects, then builds and enables all three for the new session id; the
 * setters do nothing until attach has built the effect they touch. Each effect is built and driven
 * inside runCatching, so one failing effect stays null or unchanged while the others still work.
 */
package com.torrizo.mp3

import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import kotlin.math.roundToInt

/**
 * One-session audio effect engine.
 * Effect errors are intentionally ignored instead of crashing.
 */
class AudioFxEngine {
    private var sessionId = 0
    private var equalizer: Equalizer? = null
    private var bassBoost: BassBoost? = null
    private var loudness: LoudnessEnhancer? = null

    fun attach(newSessionId: Int) {
        // Ids of zero or below, and the id already attached, return early so repeated calls do not
        // rebuild the effects.
        if (newSessionId <= 0 || newSessionId == sessionId) return
        release()
        sessionId = newSessionId
        runCatching { equalizer = Equalizer(0, sessionId).also { it.enabled = true } }
        runCatching { bassBoost = BassBoost(0, sessionId).also { it.enabled = true } }
        runCatching { loudness = LoudnessEnhancer(sessionId).also { it.enabled = true } }
    }

    /**
     * Percent is clamped to 0–100 and scaled to strength 0–1000, so 55 becomes 550.
     */
    fun setBass(percent: Int) = runCatching { bassBoost?.setStrength((percent.coerceIn(0, 100) * 10).toShort()) }.run { }

    fun setLoudness(millibels: Int) = runCatching { loudness?.setTargetGain(millibels.coerceIn(0, 1_200)) }.run { }

    fun setCurve(points: List<Int>) {
        val eq = equalizer ?: return
        if (points.isEmpty()) return
        val limits = eq.bandLevelRange
        val min = limits[0].toInt()
        val max = limits[1].toInt()
        val bands = eq.numberOfBands.toInt().coerceAtLeast(1)
        for (band in 0 until bands) {
            val x = if (bands == 1) 0f else band.toFloat() / (bands - 1)
            // Spreads the points evenly across the bands and interpolates linearly: 10 bands over
            // 5 points puts band 3 at raw 1.33, mixing a third of point 2 into point 1.
            val raw = x * (points.size - 1)
            val left = raw.toInt().coerceIn(0, points.lastIndex)
            val right = (left + 1).coerceAtMost(points.lastIndex)
            val mix = raw - left
            val percent = points[left] * (1f - mix) + points[right] * mix
            // Positive percents scale toward max and negative ones toward min, so -50 with min
            // -1500 gives -750.
            val millibels = if (percent >= 0f) {
                percent / 100f * max
            } else {
                -(-percent / 100f * -min)
            }
            runCatching { eq.setBandLevel(band.toShort(), millibels.roundToInt().coerceIn(min, max).toShort()) }
        }
    }

    fun flat() = setCurve(listOf(0, 0, 0, 0, 0))

    fun release() {
        runCatching { equalizer?.release() }
        runCatching { bassBoost?.release() }
        runCatching { loudness?.release() }
        equalizer = null
        bassBoost = null
        loudness = null
        sessionId = 0
    }
}
