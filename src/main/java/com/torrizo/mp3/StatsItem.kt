/*
 * Shows local listening counts as a lazy list item by passing text built from two integers to
 * MainActivity's ToolCard.
 */
package com.torrizo.mp3

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.runtime.Composable

internal class StatsItem(
    private val activity: MainActivity,
    private val favCount: Int,
    private val totalPlays: Int,
) {
    @Composable
    fun LazyItemScope.Content() {
        // With favCount 5 and totalPlays 42, the text reads "5 favoris • 42 lectures
        // enregistrées".
        activity.ToolCard(
            "STATS LOCALES",
            "$favCount favoris • $totalPlays lectures enregistrées",
            Icons.Default.BarChart,
            {},
        )
    }
}
