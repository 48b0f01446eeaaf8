/*
 * Binds a play callback to a track and its list as a no-argument action.
 */
package com.torrizo.mp3

class PlayTrackAction(val play: (Track, List<Track>) -> Unit, val track: Track, val list: List<Track>) : Function0<Unit> {
    override fun invoke() = play(track, list)
}
