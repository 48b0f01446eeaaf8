/*
 * Renders a sleep-timer panel from a minute count held by the caller, who receives every change
 * through the setter, so no state is kept here. A row of preset chips marks the one equal to the
 * current minutes, and a note appears whenever the count is positive.
 */
package com.torrizo.mp3

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Sleep-timer panel: preset chips plus a note shown while a timer is set. */
class SleepTimerItem(
    private val sleep: Int,
    private val setSleep: (Int) -> Unit,
) {
    /**
     * Takes the lazy-list item scope, so the panel is emitted as one item of a lazy list.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            Surface(shape = RoundedCornerShape(18.dp), color = Panel) {
                Column(Modifier.padding(14.dp)) {
                    Text("SLEEP TIMER", color = Yellow, fontWeight = FontWeight.Bold)

                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each click handler is remembered with sleep as a key, so it is rebuilt
                        // when the value changes and never sends a stale toggle; with sleep 15,
                        // tapping 15 sends 0 and tapping 30 sends 30.
                        listOf(5, 15, 30, 45, 60, 90).forEach { m ->
                            // Tapping the selected preset again turns the timer off
                            val chipClick = remember(setSleep, sleep, m) { { setSleep(if (sleep == m) 0 else m) } }
                            FilterChip(
                                selected = sleep == m,
                                onClick = chipClick,
                                label = { Text("${m}m") },
                            )
                        }
                    }
                    // Shows for any positive count, including one that matches no preset, such as
                    // 20, where no chip is selected.
                    AnimatedVisibility(sleep > 0) {
                        Text("Stops in $sleep min")
                    }
                }
            }
        }
    }
}
