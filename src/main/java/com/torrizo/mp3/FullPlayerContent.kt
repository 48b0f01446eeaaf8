/*
 * Builds the full-screen player view over a darkened background image: a header row with close,
 * focus toggle and playlist menu, then artwork, title and artist, a seek slider with elapsed and
 * remaining times, and the transport buttons. Every value shown is read from the snapshot given at
 * construction, while taps act directly on the player. The screen therefore reflects a change only
 * when it is rebuilt with a new snapshot. The MutableState flags belong to the caller; this class
 * only reads or flips them, and focus mode hides both the track info section and the lower
 * content. When the player is null, the seek and transport taps do nothing.
 */
package com.torrizo.mp3

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player

/**
 * Holds all inputs as constructor values and keeps no state of its own; the focus, menu, lyrics,
 * queue and A-B loop values live in the caller's MutableState holders.
 */
class FullPlayerContent(
  private val track: Track?,
  private val snapshot: PlayerSnapshot,
  private val player: Player?,
  private val onClose: () -> Unit,
  private val focusMode: MutableState<Boolean>,
  private val showPlaylistMenu: MutableState<Boolean>,
  private val playlistNames: List<String>,
  private val activity: MainActivity,
  private val onPlaylistChanged: () -> Unit,
  private val onFavorite: () -> Unit,
  private val isFavorite: Boolean,
  private val lyricsPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
  private val showLyrics: MutableState<Boolean>,
  private val showQueue: MutableState<Boolean>,
  private val loopA: MutableState<Long?>,
  private val loopB: MutableState<Long?>,
  private val lyrics: List<LyricLine>
) {
  @Composable
  fun Content() {
    // Layers stack back to front: the cropped background image, a 78% black scrim that keeps the
    // text readable, then the column of controls.
    Box(Modifier.fillMaxSize()) {
      Image(painterResource(R.drawable.danke_bro_background), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
      Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.78f)))
      Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 18.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
          IconButton(onClick = onClose) {
            closeIconContent()
          }
          Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("NOW PLAYING", color = Yellow, fontSize = 12.sp, fontWeight = FontWeight.Black)
            // A blank album, including an empty or whitespace-only one, falls back to a fixed
            // label.
            Text(if (snapshot.album.isBlank()) "LOCAL AUDIO" else snapshot.album, color = Ink.copy(alpha = 0.5f), fontSize = 10.sp, maxLines = 1)
          }
          // Both AnimatedVisibility blocks further down read this same flag, so one tap hides or
          // shows both sections together.
          IconButton(onClick = { focusMode.value = !focusMode.value }) {
            focusIconContent(focusMode)
          }
          // Box anchors the dropdown to the menu button
          Box {
            IconButton(onClick = { showPlaylistMenu.value = true }) {
              moreIconContent()
            }
            // The menu stays open while the flag is true; a dismiss request, such as a tap
            // outside, clears it.
            DropdownMenu(showPlaylistMenu.value, onDismissRequest = { showPlaylistMenu.value = false }) {
              playlistMenuItems(playlistNames, showPlaylistMenu, snapshot, activity, onPlaylistChanged)
            }
          }
        }
        Spacer(Modifier.height(12.dp))
        // The artwork is drawn square at full width; a null track passes a null uri to
        // TrackArtwork.
        TrackArtwork(track?.uri, Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(28.dp)))
        Spacer(Modifier.height(18.dp))
        Text(snapshot.title, color = Ink, fontSize = 24.sp, fontWeight = FontWeight.Black, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(snapshot.artist, color = Yellow, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(10.dp))
        AnimatedVisibility(!focusMode.value) { trackInfoSection(track, snapshot) }
        // The duration is raised to at least 1 so an unknown zero duration cannot divide by zero,
        // and the result is clamped into the slider's range. For example, 45000 of 180000 ms gives
        // 0.25, and 30000 with duration 0 gives 30000, clamped to 1.
        val fraction = (snapshot.position.toFloat() / snapshot.duration.coerceAtLeast(1L)).coerceIn(0f, 1f)
        // The slider fraction is scaled back to milliseconds; 0.5 of 180000 seeks to 90000.
        // onValueChange fires on every drag step, so each step issues a seek.
        Slider(fraction, { value -> player?.seekTo((snapshot.duration * value).toLong()) }, colors = SliderDefaults.colors(thumbColor = Yellow, activeTrackColor = Yellow))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
          Text(formatDuration(snapshot.position), color = Ink.copy(alpha = 0.5f), fontSize = 10.sp)
          // The remaining time is clamped at zero, so a position past the duration shows "-"
          // followed by zero rather than a negative time.
          Text("-" + formatDuration((snapshot.duration - snapshot.position).coerceAtLeast(0L)), color = Ink.copy(alpha = 0.5f), fontSize = 10.sp)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
          // Shuffle is set to the opposite of the snapshot's value, so each tap toggles relative
          // to the state currently on screen.
          IconButton(onClick = { player?.shuffleModeEnabled = !snapshot.shuffle }) {
            shuffleIconContent(snapshot)
          }
          IconButton(onClick = { player?.seekToPreviousMediaItem() }, modifier = Modifier.size(54.dp)) {
            previousIconContent()
          }
          // The snapshot's playing flag decides whether this tap pauses or plays.
          FilledIconButton(onClick = { if (snapshot.isPlaying) player?.pause() else player?.play() }, modifier = Modifier.size(70.dp), colors = IconButtonDefaults.filledIconButtonColors(containerColor = Yellow, contentColor = Color.Black)) {
            PlayPauseIcon(snapshot)
          }
          IconButton(onClick = { player?.seekToNextMediaItem() }, modifier = Modifier.size(54.dp)) {
            nextIconContent()
          }
          IconButton(onClick = onFavorite) {
            FavoriteIcon(isFavorite)
          }
        }
        // The lower section receives the lyrics picker, the queue and lyrics flags, and the A-B
        // loop points, and it is hidden in focus mode.
        AnimatedVisibility(!focusMode.value) { FullPlayerVisibilityContent(lyricsPicker, player, snapshot, showLyrics, activity, showQueue, loopA, loopB, lyrics) }
      }
    }
  }
}
