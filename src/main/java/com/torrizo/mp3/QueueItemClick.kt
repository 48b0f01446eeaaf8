/*
 * Jumps the player to queue item index, plays it and closes the queue; a null player just closes
 * it.
 */
package com.torrizo.mp3

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

internal class QueueItemClick(
    private val player: Player?,
    private val index: Int,
    private val showQueue: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        player?.seekToDefaultPosition(index)
        player?.play()
        showQueue.value = false
    }
}
