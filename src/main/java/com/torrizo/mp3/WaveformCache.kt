/*
 * Decodes a file once through PcmDecoder, reduces its samples to peak values, and caches the
 * resulting bars in a concurrent map keyed by uri.
 */
package com.torrizo.mp3

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.max

/** Waveform peaks (0..1, about 48 bars) of each file, decoded once and kept per uri. */
object WaveformCache {
    private const val BARS = 48
    /**
     * Each block keeps the highest absolute value among 256 samples, with interleaved channels
     * counted as separate samples.
     */
    private const val BLOCK = 256
    private val peaks = ConcurrentHashMap<Uri, List<Float>>()

    /** An unreadable file gives an empty list. */
    suspend fun load(context: Context, uri: Uri): List<Float> = peaks[uri] ?: withContext(Dispatchers.IO) {
        val blocks = ArrayList<Float>()
        var peak = 0f
        var count = 0
        val ok = PcmDecoder.decode(context, uri) { chunk ->
            for (sample in chunk) {
                peak = max(peak, abs(sample))
                if (++count == BLOCK) { blocks += peak; peak = 0f; count = 0 }
            }
        }
        if (count > 0) blocks += peak
        // Failures are not cached, so a later call tries to decode again.
        if (!ok || blocks.isEmpty()) return@withContext emptyList()
        val bars = minOf(BARS, blocks.size)
        // Splits the blocks into equal ranges and keeps each range's maximum, e.g. 96 blocks give
        // 48 bars of 2 blocks each, while 10 blocks give 10 bars.
        List(bars) { i -> blocks.subList(i * blocks.size / bars, (i + 1) * blocks.size / bars).max().coerceIn(0f, 1f) }
            .also { peaks[uri] = it }
    }
}
