/*
 * Saves the player's queue in preferences as a JSON array of id, uri and text metadata, with the
 * index, position, shuffle, repeat mode and speed stored beside it. load rebuilds each MediaItem
 * with mediaItemOf from the same five fields that save writes, and returns the remaining state in
 * a SavedSession.
 */
package com.torrizo.mp3

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import org.json.JSONArray
import org.json.JSONObject

fun mediaItemOf(mediaId: String, uri: Uri?, title: String?, artist: String?, album: String?): MediaItem =
    MediaItem.Builder()
        .setMediaId(mediaId)
        .setUri(uri)
        .setMediaMetadata(MediaMetadata.Builder().setTitle(title).setArtist(artist).setAlbumTitle(album).build())
        .build()

/** The player's queue and state as last saved. */
class SavedSession(
    val items: List<MediaItem>,
    val index: Int,
    val positionMs: Long,
    val shuffle: Boolean,
    val repeatMode: Int,
    val speed: Float,
)

/** Keeps the playback session across service restarts. */
class SessionVault(context: Context) {
    private val prefs = context.getSharedPreferences("danke_player_v10_session", Context.MODE_PRIVATE)

    fun save(player: Player) {
        val queue = JSONArray()
        for (i in 0 until player.mediaItemCount) {
            val item = player.getMediaItemAt(i)
            val meta = item.mediaMetadata
            // A null value given to put leaves that key out of the object.
            queue.put(JSONObject()
                .put("id", item.mediaId)
                .put("uri", item.localConfiguration?.uri?.toString())
                .put("title", meta.title?.toString())
                .put("artist", meta.artist?.toString())
                .put("album", meta.albumTitle?.toString()))
        }
        // Everything goes in one edit, so the queue and its index are written together.
        prefs.edit()
            .putString("queue", queue.toString())
            .putInt("index", player.currentMediaItemIndex)
            .putLong("position", player.currentPosition)
            .putBoolean("shuffle", player.shuffleModeEnabled)
            .putInt("repeat", player.repeatMode)
            .putFloat("speed", player.playbackParameters.speed)
            .apply()
    }

    /** Null when nothing, or an empty queue, is saved. */
    fun load(): SavedSession? {
        // With no saved queue, the elvis operator returns null before any JSON is parsed.
        val queue = JSONArray(prefs.getString("queue", null) ?: return null)
        if (queue.length() == 0) return null
        val items = (0 until queue.length()).map { i ->
            val o = queue.getJSONObject(i)
            // optString gives an empty string for a missing key, so keys that save left out, and
            // empty strings, both come back as null.
            fun text(key: String) = o.optString(key).ifEmpty { null }
            mediaItemOf(o.getString("id"), text("uri")?.let(Uri::parse), text("title"), text("artist"), text("album"))
        }
        return SavedSession(
            items = items,
            index = prefs.getInt("index", 0).coerceIn(0, items.lastIndex),
            positionMs = prefs.getLong("position", 0L),
            shuffle = prefs.getBoolean("shuffle", false),
            repeatMode = prefs.getInt("repeat", Player.REPEAT_MODE_OFF),
            speed = prefs.getFloat("speed", 1f),
        )
    }

    // Removes every saved key, so the next load returns null.
    fun clear() { prefs.edit().clear().apply() }
}
