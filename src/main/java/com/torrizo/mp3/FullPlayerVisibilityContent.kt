/*
 * Draws the full player's control area as a column of rows: a lyrics toggle, an LRC file picker
 * and a repeat button, then chips for seeking, the queue and bookmarks, then A–B loop chips, and
 * last a lyrics panel that animates in and out. Each action reads the current PlayerSnapshot and
 * then either writes to the nullable Player or changes one of the MutableState holders the caller
 * passes in. Player calls are skipped while player is null. The loop chips keep loopB after loopA.
 */
package com.torrizo.mp3

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player

/**
 * Declared on AnimatedVisibilityScope, so it can only be called from inside an enclosing
 * AnimatedVisibility content block.
 */
@Composable
internal fun AnimatedVisibilityScope.FullPlayerVisibilityContent(
    lyricsPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    player: Player?,
    snapshot: PlayerSnapshot,
    showLyrics: MutableState<Boolean>,
    activity: MainActivity,
    showQueue: MutableState<Boolean>,
    loopA: MutableState<Long?>,
    loopB: MutableState<Long?>,
    lyrics: List<LyricLine>,
) {
    Column {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TextButton(onClick = { showLyrics.value = !showLyrics.value }) {
                        val lyr = stringResource(R.string.lyrics)
                        val showT = stringResource(R.string.lyrics_show)
                        val hideT = stringResource(R.string.lyrics_hide)
                        // The label names the action a tap will take, so it reads "hide" while
                        // lyrics are showing and "show" while they are hidden.
                        Text("$lyr · ${if (showLyrics.value) hideT else showT}")
                    }
                    TextButton(onClick = { lyricsPicker.launch(arrayOf("text/plain", "application/octet-stream", "*/*")) }) { Text(stringResource(R.string.pick_lrc_lyrics)) }
                    // Cycles through the modes using the snapshot's value: OFF goes to ALL, ALL
                    // goes to ONE, and ONE or any other value goes back to OFF.
                    IconButton(onClick = { player?.repeatMode = when (snapshot.repeat) { Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL; Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE; else -> Player.REPEAT_MODE_OFF } }) {
                        Icon(
                            if (snapshot.repeat == Player.REPEAT_MODE_ONE) Icons.Default.RepeatOne else Icons.Default.Repeat,
                            contentDescription = stringResource(R.string.repeat_mode)
                        )
                    }
                }

                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Clamped at zero, so rewinding from 4_000 ms lands on 0 rather than a
                    // negative position.
                    AssistChip(onClick = { player?.seekTo((snapshot.position - 10_000L).coerceAtLeast(0L)) }, label = { Text(stringResource(R.string.seek_minus_10s)) }, leadingIcon = { Icon(Icons.Default.FastRewind, contentDescription = null) })
                    // Clamped to the duration once known, so seeking forward from 175_000 ms on a 180_000 ms
                    // track lands on 180_000.
                    AssistChip(onClick = { player?.seekTo((snapshot.position + 10_000L).let { if (snapshot.duration > 0) it.coerceAtMost(snapshot.duration) else it }) }, label = { Text(stringResource(R.string.seek_plus_10s)) }, leadingIcon = { Icon(Icons.Default.FastForward, contentDescription = null) })
                    AssistChip(onClick = { showQueue.value = true }, label = { Text(stringResource(R.string.queue)) }, leadingIcon = { Icon(Icons.AutoMirrored.Filled.QueueMusic, contentDescription = null) })
                    // A negative mediaId is treated as no current item, and the bookmark is not
                    // saved.
                    AssistChip(onClick = { if (snapshot.mediaId >= 0) activity.store.saveBookmark(snapshot.mediaId, snapshot.position) }, label = { Text(stringResource(R.string.bookmark)) }, leadingIcon = { Icon(Icons.Default.Bookmark, contentDescription = null) })
                }

                Spacer(Modifier.height(4.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Setting A at the current position clears B if B is not after it; for
                    // example, setting A at 60_000 ms while B is 50_000 ms resets B to null.
                    AssistChip(onClick = { loopA.value = snapshot.position; if (loopB.value != null && loopB.value!! <= snapshot.position) loopB.value = null }, label = { Text(stringResource(R.string.loop_a_fmt, loopA.value?.msToClock() ?: "—")) })
                    // B is only set when the current position lies after A
                    AssistChip(onClick = { if (loopA.value != null && snapshot.position > loopA.value!!) loopB.value = snapshot.position }, label = { Text(stringResource(R.string.loop_b_fmt, loopB.value?.msToClock() ?: "—")) }, enabled = loopA.value != null)
                    // Enabled only while at least one loop point is set, and it clears both
                    // together.
                    AssistChip(onClick = { loopA.value = null; loopB.value = null }, label = { Text(stringResource(R.string.clear_loop)) }, enabled = loopA.value != null || loopB.value != null)
                }

                // The panel stays composed only while showLyrics is true and is animated on entry
                // and exit.
                AnimatedVisibility(visible = showLyrics.value) {
                    LyricsPanel(activity = activity, lines = lyrics, snapshot = snapshot)
                }
    }
}
