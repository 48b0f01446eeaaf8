/*
 * Compose icon helpers for the player controls: each one picks a Material icon and a content
 * description from player state, and tints active states Yellow and the rest Ink. The descriptions
 * are also the labels that tests click by, so changing a string changes what calls such as
 * click("Fermer") or click("Focus") find.
 */
package com.torrizo.mp3

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material.icons.filled.CenterFocusWeak
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Shows the action a tap would take: Pause while playing, Play otherwise.
 */
@Composable
fun PlayPauseIcon(snapshot: PlayerSnapshot) =
    Icon(if (snapshot.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, if (snapshot.isPlaying) "Pause" else "Play")

/**
 * A filled yellow heart for a favourite and an outline otherwise; the description names what a tap
 * would do.
 */
@Composable
fun FavoriteIcon(favorite: Boolean) =
    Icon(if (favorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder, if (favorite) "Retirer des favoris" else "Ajouter aux favoris", tint = if (favorite) Yellow else Ink)

@Composable
fun closeIconContent() = Icon(Icons.Default.KeyboardArrowDown, "Fermer", tint = Ink)

/**
 * Reads focusMode.value, so the icon recomposes whenever the shared state is toggled.
 */
@Composable
fun focusIconContent(focusMode: MutableState<Boolean>) =
    Icon(if (focusMode.value) Icons.Default.CenterFocusStrong else Icons.Default.CenterFocusWeak, "Focus", tint = if (focusMode.value) Yellow else Ink)

@Composable
fun moreIconContent() = Icon(Icons.Default.MoreVert, "Playlists", tint = Ink)

/**
 * The same icon either way; only the tint shows whether shuffle is on.
 */
@Composable
fun shuffleIconContent(snapshot: PlayerSnapshot) = Icon(Icons.Default.Shuffle, "Shuffle", tint = if (snapshot.shuffle) Yellow else Ink)

@Composable
fun previousIconContent() = Icon(Icons.Default.SkipPrevious, "Précédent", tint = Ink)

@Composable
fun nextIconContent() = Icon(Icons.Default.SkipNext, "Suivant", tint = Ink)
