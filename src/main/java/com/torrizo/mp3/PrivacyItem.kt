/*
 * Shows a static privacy card as a lazy list item through MainActivity's ToolCard, with no state
 * of its own.
 */
package com.torrizo.mp3

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.Composable

internal class PrivacyItem(
    private val activity: MainActivity,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Title, text and icon are fixed literals; none of them depends on app state.
        activity.ToolCard(
            "PRIVACY",
            "Aucun compte, aucune télémétrie, aucune synchronisation cloud.",
            Icons.Default.Lock,
            {},
        )
    }
}
