/*
 * Builds the bottom bar as a column, with the mini player stacked above the navigation bar. The
 * favorite callback stores the set returned by activity.store.toggleFavorite in favorites. The
 * expand callback sets showPlayer to true.
 */
package com.torrizo.mp3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

@Composable
internal fun PlayerBarContent(
    snapshot: PlayerSnapshot,
    activity: MainActivity,
    tracks: MutableState<List<Track>>,
    favorites: MutableState<Set<Long>>,
    showPlayer: MutableState<Boolean>,
    tab: MutableIntState,
) {
    Column(verticalArrangement = Arrangement.Top) {
        // A negative mediaId means no media item is current, so the mini player is left out and
        // only the navigation bar shows.
        if (snapshot.mediaId >= 0) {
            // currentTrack is null when the current id is not in tracks.
            val currentTrack = tracks.value.firstOrNull { it.id == snapshot.mediaId }
            activity.MiniPlayer(
                snapshot,
                currentTrack,
                activity.controller,
                snapshot.mediaId in favorites.value,
                remember(activity, snapshot) { { favorites.value = activity.store.toggleFavorite(snapshot.mediaId) } },
                remember { { showPlayer.value = true } },
            )
        }
        NavigationBar(containerColor = Color(0xF20A0A0A)) { NavigationBarItems(tab) }
    }
}
