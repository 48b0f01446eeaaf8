package com.torrizo.mp3

import android.content.Context
import android.net.Uri
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** Measures a track's decoded PCM for normalisation. */
object AudioAnalyzer {
    /** RMS level that the suggested gain brings a track to. */
    private const val TARGET_RMS_DBFS = -14f

    /** Null when the file can't be decoded or holds no samples. */
    fun analyze(context: Context, uri: Uri): AudioAnalysis? {
        var sumSquares = 0.0
        var count = 0L
        var peak = 0f
        val ok = PcmDecoder.decode(context, uri) { chunk ->
            for (sample in chunk) {
                sumSquares += sample * sample
                peak = max(peak, abs(sample))
            }
            count += chunk.size
        }
        if (!ok || count == 0L) return null
        val rmsDbfs = dbfs(sqrt(sumSquares / count).toFloat())
        val peakDbfs = dbfs(peak)
        // The gain never lifts the peak over 0 dBFS.
        return AudioAnalysis(rmsDbfs, peakDbfs, min(TARGET_RMS_DBFS - rmsDbfs, -peakDbfs))
    }

    private fun dbfs(level: Float): Float = 20f * log10(level.coerceAtLeast(1e-6f))
}
