/*
 * Draws a full-screen driving-mode view of the current track: artwork, title, artist, a progress
 * bar with elapsed and total time, and large playback buttons over a darkened background image.
 * Everything it displays comes from the `PlayerSnapshot` and `Track` passed in at construction, so
 * the screen only changes when the caller builds a new instance with newer values and renders it
 * again. Button presses go straight to the optional media3 `Player`, while closing and returning
 * to the player are left to the caller's callbacks. When `player` is null, every transport and
 * seek button does nothing.
 */
package com.torrizo.mp3

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player

/**
 * Holds the inputs for a single render. `track` is only used for its artwork uri; the title,
 * artist, times and play state all come from `snapshot`.
 */
internal class CarModeContent(
    private val track: Track?,
    private val onOpenPlayer: () -> Unit,
    private val onClose: () -> Unit,
    private val snapshot: PlayerSnapshot,
    private val player: Player?,
) {
    @Composable
    fun Render() {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The image is the first child of the `Box`, so it sits at the bottom of the stack and
            // is cropped to fill the whole screen.
            Image(
                painter = painterResource(R.drawable.danke_bro_background),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Declared after the image so it draws on top of it, covering the picture with black
            // at 84 percent opacity.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = .84f)))
            // `SpaceBetween` spreads the six children (header, artwork, track info, transport row,
            // seek row, return button) over the full height, with the leftover space between them.
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 24.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        Text(
                            "DANKE://DRIVE",
                            color = Yellow,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Black
                        )
                        Text(
                            "GROS BOUTONS • ZÉRO MENU CACHÉ",
                            color = Ink.copy(alpha = .55f),
                            fontSize = 10.sp
                        )
                    }
                    // Only calls `onClose`; dismissing the screen is the caller's job.
                    IconButton(onClose) { Icon(Icons.Default.Close, null) }
                }
                // When there is no track, a null uri is passed on as is.
                TrackArtwork(
                    track?.uri,
                    Modifier
                        .size(220.dp)
                        .clip(RoundedCornerShape(30.dp))
                )
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        snapshot.title,
                        color = Ink,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Black,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        snapshot.artist,
                        color = Yellow,
                        fontSize = 17.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(16.dp))
                    // The duration is raised to at least 1 so an unknown, zero or negative
                    // duration never divides by zero, and the result is clamped to 0..1. For
                    // example, position 30000 with duration 120000 gives 0.25. Position 5000 with
                    // duration 0 gives 5000, which is clamped to 1. The lambda is remembered with
                    // the snapshot as its key, so it is rebuilt only when the snapshot changes.
                    val progressProducer = remember(snapshot) {
                        { (snapshot.position.toFloat() / snapshot.duration.coerceAtLeast(1L)).coerceIn(0f, 1f) }
                    }
                    LinearProgressIndicator(
                        progress = progressProducer,
                        modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(8.dp)),
                        color = Yellow,
                        trackColor = Ink.copy(alpha = .12f)
                    )
                    Spacer(Modifier.height(8.dp))
                    // Both values are read from the same snapshot, so they match the bar above.
                    Text(
                        "${formatDuration(snapshot.position)}  /  ${formatDuration(snapshot.duration)}",
                        color = Ink.copy(alpha = .6f),
                        fontSize = 12.sp
                    )
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Remembered with `player` as its key, so a new player gets a new click
                    // lambda. Asking for the previous item is left to media3.
                    FilledIconButton(
                        onClick = remember(player) { { player?.seekToPreviousMediaItem() } },
                        Modifier.size(76.dp),
                        colors = IconButtonDefaults.filledIconButtonColors(Ink, Color.Black),
                        content = { Icon(Icons.Default.SkipPrevious, null) }
                    )
                    // The toggle decides from `snapshot.isPlaying`, not from the player itself. If
                    // the snapshot is behind the player, a press follows the snapshot's state. The
                    // icon uses the same flag, so what the button shows and what it does always
                    // agree.
                    FilledIconButton(
                        onClick = remember(snapshot, player) { { if (snapshot.isPlaying) player?.pause() else player?.play() } },
                        Modifier.size(100.dp),
                        colors = IconButtonDefaults.filledIconButtonColors(Yellow, Color.Black),
                        content = { Icon(if (snapshot.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, null) }
                    )
                    // Mirrors the previous button, but moves to the next media item.
                    FilledIconButton(
                        onClick = remember(player) { { player?.seekToNextMediaItem() } },
                        Modifier.size(76.dp),
                        colors = IconButtonDefaults.filledIconButtonColors(Ink, Color.Black),
                        content = { Icon(Icons.Default.SkipNext, null) }
                    )
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Seeks back from the snapshot's position, not the live player position, and
                    // never goes below zero. For example, position 9000 minus 15000 gives -6000,
                    // which becomes 0.
                    OutlinedButton(
                        onClick = remember(player, snapshot) { { player?.seekTo((snapshot.position - 15_000).coerceAtLeast(0L)) } },
                        Modifier.weight(1f).height(60.dp),
                        content = { Text("-15s", fontWeight = FontWeight.Black) }
                    )
                    // Seeks forward from the snapshot's position, capped at the snapshot's
                    // duration once it is known. Example: position 110000, duration 120000
                    // becomes 120000.
                    OutlinedButton(
                        onClick = remember(player, snapshot) { { player?.seekTo((snapshot.position + 15_000).let { if (snapshot.duration > 0) it.coerceAtMost(snapshot.duration) else it }) } },
                        Modifier.weight(1f).height(60.dp),
                        content = { Text("+15s", fontWeight = FontWeight.Black) }
                    )
                }
                // Only calls `onOpenPlayer`; moving to the full player screen is up to the caller.
                TextButton(onClick = onOpenPlayer) { Text("RETOUR AU LECTEUR") }
            }
        }
    }
}
