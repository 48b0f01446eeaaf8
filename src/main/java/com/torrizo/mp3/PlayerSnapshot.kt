/*
 * Immutable player state with placeholder defaults: mediaId -1 for no track, position 0, duration
 * 1 instead of 0.
 */
package com.torrizo.mp3

import androidx.media3.common.Player

data class PlayerSnapshot(
    val mediaId: Long = -1L,
    val title: String = "Aucun titre",
    val artist: String = "Choisis un morceau. Le cloud n'est pas invité.",
    val album: String = "",
    val position: Long = 0L,
    val duration: Long = 1L,
    val isPlaying: Boolean = false,
    val shuffle: Boolean = false,
    val repeat: Int = Player.REPEAT_MODE_OFF,
)
