/*
 * Shows the result of a library scan as a lazy list item: a MainActivity ToolCard whose text is
 * built from a LibraryDiff.
 */
package com.torrizo.mp3

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Radar
import androidx.compose.runtime.Composable

internal class SmartScanItem(
    private val activity: MainActivity,
    private val libraryDiff: LibraryDiff,
) {
    @Composable
    fun LazyItemScope.Content() {
        // With added 3, removed 1 and total 120, the text reads "+3 nouveau(x) • −1 disparu(s) •
        // 120 titres indexés".
        activity.ToolCard(
            "SMART SCAN",
            "+${libraryDiff.added} nouveau(x) • −${libraryDiff.removed} disparu(s) • ${libraryDiff.total} titres indexés",
            Icons.Default.Radar,
            {},
        )
    }
}
