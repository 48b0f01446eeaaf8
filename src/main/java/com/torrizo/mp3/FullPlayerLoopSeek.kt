package com.torrizo.mp3

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

// Jumps back to loop point A once playback has passed loop point B.
internal fun seekLoop(snapshot: PlayerSnapshot, player: Player?, loopA: MutableState<Long?>, loopB: MutableState<Long?>) {
    val a = loopA.value
    val b = loopB.value
    // Needs both points set, B after A, and active playback; otherwise playback continues
    // unchanged.
    if (snapshot.isPlaying && a != null && b != null && b > a && snapshot.position >= b) {
        player?.seekTo(a)
    }
}
