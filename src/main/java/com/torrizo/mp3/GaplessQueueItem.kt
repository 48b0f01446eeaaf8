/*
 * Shows a static gapless-queue card as a lazy list item, built entirely by MainActivity's
 * ToolCard.
 */
package com.torrizo.mp3

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.runtime.Composable

internal class GaplessQueueItem(
    private val activity: MainActivity,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Arguments go in order: title, description text, icon, then an empty lambda.
        activity.ToolCard(
            "GAPLESS QUEUE",
            "Lecture enchaînée par Media3 quand les formats sont compatibles.",
            Icons.Default.GraphicEq,
            {},
        )
    }
}
