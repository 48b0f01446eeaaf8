/*
 * Draws a compact player bar: a thin progress line across the top, then a row with artwork, title
 * and artist, a favorite toggle and a play/pause button. Displayed text, progress and play state
 * come from the snapshot, and the favorite flag comes from its own parameter. Taps go either to
 * onFavorite or to pause or play on the player.
 */
package com.torrizo.mp3

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player

@Composable
fun MiniPlayerContent(
    snapshot: PlayerSnapshot,
    track: Track?,
    favorite: Boolean,
    player: Player?,
    onFavorite: () -> Unit
) {
    Column {
        // Divides position by duration, with duration floored at 1 so that a zero or negative
        // duration cannot divide by zero, then clamps the result to 0..1. For example, 30000 of
        // 120000 gives 0.25, and a position of 5000 with duration 0 becomes 5000 and clamps to 1.
        val progress = (snapshot.position.toFloat() / maxOf(snapshot.duration, 1L)).coerceIn(0f, 1f)

        LinearProgressIndicator(
            progress = { progress },
            color = Yellow,
            trackColor = Color.White.copy(alpha = 0.08f),
            modifier = Modifier.fillMaxWidth().height(2.dp)
        )

        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp)
        ) {
            // With no track, a null uri is passed to the artwork.
            TrackArtwork(
                uri = track?.uri,
                modifier = Modifier.size(46.dp).clip(RoundedCornerShape(10.dp))
            )
            Spacer(Modifier.width(9.dp))
            // weight(1f) gives the text column the width left after the fixed artwork and buttons,
            // so long titles ellipsize instead of pushing the buttons out.
            Column(Modifier.weight(1f)) {
                Text(
                    snapshot.title,
                    color = Ink,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    snapshot.artist,
                    color = Ink.copy(alpha = 0.55f),
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            IconButton(onClick = onFavorite) { FavoriteIcon(favorite) }
            // The choice follows the snapshot's isPlaying, not the player's own state; with a null
            // player the tap does nothing.
            FilledIconButton(
                onClick = { if (snapshot.isPlaying) player?.pause() else player?.play() },
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = Yellow, contentColor = Color.Black)
            ) {
                PlayPauseIcon(snapshot)
            }
        }
    }
}
