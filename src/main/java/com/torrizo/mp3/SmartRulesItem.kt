/*
 * Shows a static smart-rules card as a lazy list item; the card comes from MainActivity's
 * ToolCard, given a fixed title, description and icon.
 */
package com.torrizo.mp3

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.runtime.Composable

internal class SmartRulesItem(
    private val activity: MainActivity,
) {
    @Composable
    fun LazyItemScope.Content() {
        activity.ToolCard(
            "SMART RULES",
            "Mix dynamiques: jamais écoutés, morceaux courts et longform 10+.",
            Icons.Default.AutoAwesome,
            {},
        )
    }
}
