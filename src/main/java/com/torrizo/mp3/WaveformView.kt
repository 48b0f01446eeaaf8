/*
 * Draws an audio track as vertical bars, yellow up to the playback position and faint after it.
 * Peaks come from WaveformCache for the current uri, and a fixed 48-bar pattern shows until a
 * non-empty list arrives.
 */
package com.torrizo.mp3

import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

private val WaveIdle = Color(0x55F4F0DC)
private val WaveYellow = Yellow

@Composable
fun AudioWaveform(uri: Uri?, position: Long, duration: Long) {
    val context = LocalContext.current
    // Keyed on uri, so a new track restarts the load; a null uri yields the placeholder pattern.
    val peaks by produceState(initialValue = emptyList<Float>(), uri) {
        value = if (uri == null) emptyList() else WaveformCache.load(context, uri)
    }
    // Duration is floored at 1 to avoid dividing by zero; position 30000 over 120000 gives 0.25.
    val progress = (position.toFloat() / duration.coerceAtLeast(1L)).coerceIn(0f, 1f)
    Canvas(modifier = Modifier.fillMaxWidth().height(46.dp)) {
        // Placeholder bars until the real peaks are loaded.
        val data = peaks.ifEmpty { List(48) { 0.12f + (it * 37 % 11) / 20f } }
        val gap = 2f
        val barWidth = size.width / data.size.coerceAtLeast(1)
        data.forEachIndexed { index, value ->
            val x = index * barWidth + barWidth / 2f
            // Half-length is at most 46% of the height, so a full bar spans 92%; the 0.05 floor
            // keeps silent bars visible.
            val half = size.height * 0.46f * value.coerceIn(0.05f, 1f)
            // Uses each bar's left-edge fraction, so bar 0 is always played; with 48 bars at
            // progress 0.5, bars 0–24 are yellow.
            val played = index.toFloat() / data.size <= progress
            drawLine(
                color = if (played) WaveYellow else WaveIdle,
                start = Offset(x, size.height / 2f - half),
                end = Offset(x, size.height / 2f + half),
                strokeWidth = (barWidth - gap).coerceAtLeast(1f)
            )
        }
    }
}
