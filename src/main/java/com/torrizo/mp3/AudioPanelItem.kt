package com.torrizo.mp3

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

/**
 * Takes preset and eq as MutableState rather than values, so StudioTabContent can write changes
 * back into the caller's state.
 */
internal class AudioPanelItem(
    private val audioStore: AudioSettingsStore,
    private val activity: MainActivity,
    private val preset: MutableState<String>,
    private val eq: MutableState<List<Int>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = Panel,
        ) {
            StudioTabContent(audioStore, activity, preset, eq)()
        }
    }
}
