/*
 * Shows a playback-speed panel as a lazy list item, where a slider and preset chips both write the
 * chosen rate into a shared MutableFloatState and pass it to the media controller when there is
 * one. That state sets both the slider position and the selected chip, so the two controls stay in
 * step.
 */
package com.torrizo.mp3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.session.MediaController
import kotlin.math.abs

/** Contrôle de la vitesse de lecture : curseur et préréglages. */
@Composable
internal fun LazyItemScope.StudioSpeedItem(player: MediaController?, speed: MutableFloatState) {
    Surface(shape = RoundedCornerShape(18.dp), color = Panel) {
        Column(Modifier.padding(14.dp)) {
            Text("VITESSE DE LECTURE", color = Yellow, fontWeight = FontWeight.Bold)
            // Every drag step updates the state and the controller within the 0.5 to 2.0 range,
            // and a null player leaves only the on-screen value changed.
            Slider(
                value = speed.floatValue,
                onValueChange = { value ->
                    speed.floatValue = value
                    player?.setPlaybackSpeed(value)
                },
                valueRange = 0.5f..2.0f,
            )
            // Presets vitesse
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A chip counts as selected when the speed is within 0.01 of its preset, so
                // dragging to 1.004 still highlights 1.0x, while 1.02 highlights none.
                listOf(0.75f, 1.0f, 1.25f, 1.5f).forEach { preset ->
                    FilterChip(
                        selected = abs(speed.floatValue - preset) < 0.01f,
                        onClick = {
                            speed.floatValue = preset
                            player?.setPlaybackSpeed(preset)
                        },
                        label = { Text("${preset}x") },
                    )
                }
            }
        }
    }
}
