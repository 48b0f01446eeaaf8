package com.torrizo.mp3

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/** The playing track's waveform and details. */
@Composable
fun trackInfoSection(track: Track?, snapshot: PlayerSnapshot) {
    Column {
        AudioWaveform(track?.uri, snapshot.position, snapshot.duration)
        Text(
            listOfNotNull(formatDuration(snapshot.duration), track?.folder?.ifBlank { null }).joinToString(" • "),
            color = Ink.copy(alpha = .5f),
            fontSize = 10.sp,
            maxLines = 1,
        )
    }
}

/** One menu item per playlist: adds the playing track to it. */
@Composable
fun playlistMenuItems(
    playlistNames: List<String>,
    showPlaylistMenu: MutableState<Boolean>,
    snapshot: PlayerSnapshot,
    activity: MainActivity,
    onPlaylistChanged: () -> Unit,
) {
    playlistNames.forEach { name ->
        DropdownMenuItem(
            text = { Text("+ $name") },
            onClick = {
                if (snapshot.mediaId >= 0) activity.store.addToPlaylist(name, snapshot.mediaId)
                showPlaylistMenu.value = false
                onPlaylistChanged()
            },
        )
    }
}
