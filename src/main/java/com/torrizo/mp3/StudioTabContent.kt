/*
 * Renders the equalizer panel of the studio tab: a row of preset chips above one slider per band.
 * Chips and sliders both send their changes through StudioTab.applyEq along with the shared store,
 * eq and preset states and the activity. The UI itself only reads eq and preset and never assigns
 * them, so what it shows depends on what applyEq stores.
 */
package com.torrizo.mp3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Implementing a composable function type lets an instance be passed wherever a composable lambda
 * is expected.
 */
internal class StudioTabContent(
    private val audioStore: AudioSettingsStore,
    private val activity: MainActivity,
    private val preset: MutableState<String>,
    private val eq: MutableState<List<Int>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("ÉGALISEUR INTÉGRÉ", color = Yellow, fontWeight = FontWeight.Bold)
            Text("Courbe 5 points mappée automatiquement sur les bandes AudioFX disponibles sur ton appareil.", color = Ink.copy(.58f), fontSize = 11.sp)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                // Preset curves: one gain per band, from SUB to AIR
                listOf(
                    "FLAT" to listOf(0, 0, 0, 0, 0),
                    "BASS" to listOf(70, 40, 5, -5, -10),
                    "VOCAL" to listOf(-15, 0, 35, 45, 10),
                    "LOUD" to listOf(35, 20, 15, 20, 35),
                ).forEach { (name, curve) ->
                    FilterChip(preset.value == name, { StudioTab.applyEq(audioStore, eq, preset, activity, curve, name) }, label = { Text(name) })
                }
            }
            Spacer(Modifier.height(6.dp))
            // There are only five labels, so eq.value must hold at most five gains or labels[i]
            // throws.
            val labels = listOf("SUB", "LOW", "MID", "HIGH", "AIR")
            eq.value.forEachIndexed { i, v ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Band labels turn yellow only while the preset is CUSTOM, which any slider
                    // drag sets.
                    Text(labels[i], Modifier.width(42.dp), color = if (preset.value == "CUSTOM") Yellow else Ink.copy(.72f), fontSize = 10.sp)
                    // The slider's float is truncated, so 12.7 becomes 12. The list is copied,
                    // index i is replaced, and the whole curve is applied as CUSTOM.
                    Slider(value = v.toFloat(), onValueChange = { val n = eq.value.toMutableList(); n[i] = it.toInt(); StudioTab.applyEq(audioStore, eq, preset, activity, n, "CUSTOM") }, valueRange = -100f..100f, modifier = Modifier.weight(1f), colors = SliderDefaults.colors(thumbColor = Yellow, activeTrackColor = Yellow))
                    // A plus sign is added for zero and above, so 35 shows "+35", 0 shows "+0" and
                    // -10 shows "-10".
                    Text(if (v >= 0) "+$v" else "$v", Modifier.width(36.dp), color = Ink.copy(.55f), fontSize = 10.sp)
                }
            }
        }
    }
}
