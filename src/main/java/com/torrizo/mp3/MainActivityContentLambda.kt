/*
 * Renders the main screen body as a composable function object that receives the scaffold's inner
 * padding. All screen state arrives as Compose state holders owned by the caller, so the callbacks
 * built here write straight into that shared state, and the resulting recomposition redraws the
 * visible tab. invoke draws the header, then chooses one of four tabs from tab.intValue; any other
 * value shows only the header. Several callbacks increment integer version counters instead of
 * passing data, so a tab receives a changed argument and recomposes after the store changes.
 */
package com.torrizo.mp3

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.PaddingValues

/**
 * Implementing the composable function type lets an instance be passed directly wherever a content
 * lambda taking PaddingValues is expected.
 */
internal class MainActivityContentLambda(
    private val activity: MainActivity,
    private val snapshot: PlayerSnapshot,
    private val tracks: MutableState<List<Track>>,
    private val showCarMode: MutableState<Boolean>,
    private val tab: MutableIntState,
    private val favorites: MutableState<Set<Long>>,
    private val historyVersion: MutableIntState,
    private val showPlayer: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val playlistVersion: MutableIntState,
    private val sleepMinutes: MutableIntState,
    private val libraryDiff: MutableState<LibraryDiff>,
    private val knownFolders: MutableState<Set<String>>,
    private val excludedFolders: MutableState<Set<String>>,
    private val libraryVersion: MutableIntState,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(innerPadding: PaddingValues) {
        // The inner padding is applied before the 14 dp horizontal padding, so side insets add up:
        // a 0 dp scaffold inset gives 14 dp and a 16 dp inset gives 30 dp.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 14.dp),
        ) {
            activity.Header(
                trackCount = tracks.value.size,
                onCarMode = remember(activity) {
                    {
                        // The local flag switches the UI immediately, and the store call records
                        // the same choice on the activity's store.
                        showCarMode.value = true
                        activity.store.setCarMode(true)
                    }
                },
            )
            when (tab.intValue) {
                0 -> activity.HomeTab(
                    tracks = tracks.value,
                    favorites = favorites.value,
                    historyVersion = historyVersion.intValue,
                    onPlayTrack = remember(activity) {
                        { track, queue ->
                            activity.playTrack(track, queue)
                            // Incrementing the counter changes the historyVersion argument passed
                            // to HomeTab, so that call recomposes after a track is played.
                            historyVersion.intValue++
                        }
                    },
                    onOpenLibrary = remember { { tab.intValue = 1 } },
                    onOpenPlayer = remember { { showPlayer.value = true } },
                )

                1 -> activity.LibraryTab(
                    tracks = tracks.value,
                    query = query.value,
                    onQueryChange = remember { { query.value = it } },
                    favorites = favorites.value,
                    onPlayTrack = remember(activity) {
                        { track, queue ->
                            activity.playTrack(track, queue)
                            historyVersion.intValue++
                        }
                    },
                    onToggleFavorite = remember(activity) {
                        { id ->
                            favorites.value = activity.store.toggleFavorite(id)
                        }
                    },
                )

                2 -> activity.PlaylistsTab(
                    tracks = tracks.value,
                    version = playlistVersion.intValue,
                    onVersionChange = remember { { playlistVersion.intValue++ } },
                    onPlayTrack = remember(activity) {
                        { track, queue ->
                            activity.playTrack(track, queue)
                            historyVersion.intValue++
                        }
                    },
                )

                3 -> activity.StudioTab(
                    controller = activity.controller,
                    snapshot = snapshot,
                    sleepMin = sleepMinutes.intValue,
                    onSleepChange = remember { { sleepMinutes.intValue = it } },
                    favoritesCount = favorites.value.size,
                    totalPlays = activity.store.totalPlays(),
                    tracks = tracks.value,
                    current = tracks.value.firstOrNull { it.id == snapshot.mediaId },
                    diff = libraryDiff.value,
                    knownFolders = knownFolders.value,
                    excludedFolders = excludedFolders.value,
                    onSetExcluded = remember(activity) {
                        { folder, excluded ->
                            excludedFolders.value = activity.store.setFolderExcluded(folder, excluded)
                            // After the exclusion set is replaced with the store's result, the
                            // counter is incremented so observers of libraryVersion see a changed
                            // value.
                            libraryVersion.intValue++
                        }
                    },
                    onRescanLibrary = remember { { libraryVersion.intValue++ } },
                )
            }
        }
    }
}
