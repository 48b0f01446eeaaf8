/*
 * Runs a Media3 ExoPlayer inside a media session service and keeps it in step with a saved
 * session, per-track loudness and a player widget. onCreate restores the queue, index, position,
 * shuffle, repeat mode and speed from SessionVault, then wires up one listener. That listener
 * saves state on item changes, pauses, seeks and mode changes, applies a normalization volume on
 * each new item, and refreshes the widget. Start intents carry either effect actions prefixed
 * "danke.fx." or playback actions, and onDestroy saves state before releasing everything.
 */
package com.torrizo.mp3

import android.content.Intent
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import kotlin.math.pow

class PlaybackService : MediaSessionService() {

    private var mediaSession: MediaSession? = null
    private var exoPlayer: ExoPlayer? = null
    private lateinit var vault: SessionVault
    private lateinit var normalization: NormalizationStore
    private val fx = AudioFxEngine()

    override fun onCreate() {
        super.onCreate()
        vault = SessionVault(this)
        normalization = NormalizationStore(this)

        // Passing true with the attributes lets the player manage audio focus, and the noisy flag
        // pauses playback when the audio output is unplugged.
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            .build()

        // With nothing saved, the player stays empty and unprepared.
        vault.load()?.let { restored ->
            player.setMediaItems(restored.items, restored.index, restored.positionMs)
            player.shuffleModeEnabled = restored.shuffle
            player.repeatMode = restored.repeatMode
            player.setPlaybackSpeed(restored.speed)
            player.prepare()
        }

        player.addListener(stateListener)

        exoPlayer = player
        mediaSession = MediaSession.Builder(this, player).build()
        // Called here because applyLocalMaster returns early until exoPlayer is assigned, so the
        // restored item gets its gain only at this point.
        applyLocalMaster(player.currentMediaItem)
        pushWidgetState()
    }

    /**
     * Property initializers run in the constructor, before onCreate, so this listener already
     * exists when it is added.
     */
    private val stateListener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            applyLocalMaster(mediaItem)
            persistState()
            pushWidgetState()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Saves only when playback stops, to avoid a write on every resume.
            if (!isPlaying) persistState()
            pushWidgetState()
        }

        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
            pushWidgetState()
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int,
        ) {
            persistState()
        }

        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
            persistState()
        }

        override fun onRepeatModeChanged(repeatMode: Int) {
            persistState()
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            persistState()
        }
    }

    /**
     * Gain is clamped to -8..0 dB, then turned into linear volume; for example, -6 dB gives
     * 10^(-0.3), about 0.50. A null item or a non-numeric mediaId leaves the previous volume in
     * place.
     */
    private fun applyLocalMaster(item: MediaItem?) {
        val player = exoPlayer ?: return
        if (!normalization.enabled()) {
            player.volume = 1f
            return
        }
        val id = item?.mediaId?.toLongOrNull() ?: return
        val gainDb = normalization.gainDb(id).coerceIn(-8f, 0f)
        player.volume = 10.0.pow(gainDb / 20.0).toFloat().coerceIn(0.35f, 1f)
    }

    private fun persistState() {
        exoPlayer?.let(vault::save)
    }

    private fun pushWidgetState() {
        val player = exoPlayer ?: return
        // Fixed placeholder texts are used when metadata has no title or artist.
        PlayerWidgetProvider.refresh(
            this,
            player.mediaMetadata.title?.toString() ?: "DANKE://PLAYER",
            player.mediaMetadata.artist?.toString() ?: "LOCAL AUDIO • NO CLOUD",
            player.isPlaying,
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val player = exoPlayer
        if (player != null) {
            if (intent != null && intent.action?.startsWith("danke.fx.") == true) {
                // Any effect command binds the effects to the current audio session first.
                fx.attach(player.audioSessionId)
                when (intent.action) {
                    FxCommands.LOUDNESS -> fx.setLoudness(intent.getIntExtra("value", 0))
                    FxCommands.BASS -> fx.setBass(intent.getIntExtra("value", 0))
                    // Reads five extras, p0 to p4. Each is clamped to -100..100, and a missing
                    // extra counts as 0.
                    FxCommands.EQ -> fx.setCurve((0..4).map { intent.getIntExtra("p$it", 0).coerceIn(-100, 100) })
                    FxCommands.FLAT -> fx.flat()
                }
            } else {
                // A null intent or an unknown action changes nothing, but the widget is still
                // refreshed below.
                when (intent?.action) {
                    "danke.playback.TOGGLE" -> if (player.isPlaying) player.pause() else player.play()
                    "danke.playback.NEXT" -> player.seekToNextMediaItem()
                    "danke.playback.PREVIOUS" -> player.seekToPreviousMediaItem()
                    "danke.playback.SAVE_SESSION" -> persistState()
                    "danke.playback.CLEAR_SESSION" -> {
                        player.clearMediaItems()
                        vault.clear()
                    }
                }
            }
        }
        // Runs even without a player, but then it returns at once.
        pushWidgetState()
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Every controller gets the same session, or null after onDestroy.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onTaskRemoved(rootIntent: Intent?) {
        persistState()
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Saving comes first while the player can still be read. The listener is removed before
     * release so no callback fires on a released player, and the nulled fields make later helper
     * calls no-ops.
     */
    override fun onDestroy() {
        persistState()
        fx.release()
        exoPlayer?.removeListener(stateListener)
        mediaSession?.release()
        exoPlayer?.release()
        mediaSession = null
        exoPlayer = null
        super.onDestroy()
    }
}
