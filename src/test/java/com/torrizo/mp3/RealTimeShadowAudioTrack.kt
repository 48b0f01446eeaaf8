/*
 * Supplies a Robolectric AudioTrack shadow whose play head advances with the Robolectric clock,
 * which the playback tests' position checks depend on.
 */
package com.torrizo.mp3

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Robolectric's ShadowAudioTrack reports every written frame as played at once, so ExoPlayer plays a
 * whole file within one 10 ms loop. This shadow lets the play head follow the Robolectric clock
 * instead (never past what was written), so currentPosition tracks ShadowLooper.idleFor time.
 */
@Implements(AudioTrack::class)
class RealTimeShadowAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    /**
     * Frames counted as played so far, never above the frames written.
     */
    private var playedFrames = 0L
    /**
     * −1 means no baseline yet, so the next playing call only sets one.
     */
    private var lastTickMs = -1L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val written = super.getPlaybackHeadPosition().toLong()
        val now = SystemClock.uptimeMillis()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
            // Elapsed ms × sampleRate / 1000 gives frames: 10 ms at 8000 Hz adds 80.
            if (lastTickMs >= 0) playedFrames += (now - lastTickMs) * track.sampleRate / 1000
            lastTickMs = now
        } else {
            // Dropping the baseline keeps paused or stopped time from counting once play resumes.
            lastTickMs = -1
        }
        playedFrames = minOf(playedFrames, written)
        return playedFrames.toInt()
    }

    @Implementation
    override fun flush() {
        super.flush()
        // A flush empties the written data, so the count restarts from zero.
        playedFrames = 0
        lastTickMs = -1
    }
}
