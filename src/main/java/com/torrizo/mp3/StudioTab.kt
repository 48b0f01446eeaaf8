/*
 * Applies an equaliser curve everywhere at once: the Compose state, the saved curve and the
 * command sent to the service all get the same values.
 */
package com.torrizo.mp3

import androidx.compose.runtime.MutableState

object StudioTab {
    /** Shows and saves the curve, and sends it to PlaybackService's equaliser. */
    fun applyEq(
        audioStore: AudioSettingsStore,
        eq: MutableState<List<Int>>,
        preset: MutableState<String>,
        activity: MainActivity,
        curve: List<Int>,
        name: String,
    ) {
        eq.value = curve
        preset.value = name
        audioStore.saveCurve(curve, name)
        // Each band travels as an extra named p0, p1 and so on, in curve order.
        activity.sendFx(FxCommands.EQ) { curve.forEachIndexed { i, v -> putExtra("p$i", v) } }
    }
}
