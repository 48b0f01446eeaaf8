/*
 * Keeps the player's user data in one private preferences file, storing id lists as comma-joined
 * strings that are read back by parsing each piece. Every change reads the current value, builds a
 * new one and writes it with apply(), returning the new value where a caller needs it.
 */
package com.torrizo.mp3

import android.content.Context

/**
 * Favourites, car mode, excluded folders, bookmarks, plays and playlists. Id lists are kept as
 * comma-separated strings so that their order survives.
 */
class PlayerStore(context: Context) {
    private val prefs = context.getSharedPreferences("danke_player_v10_store", Context.MODE_PRIVATE)

    /**
     * An absent key gives an empty string, which split turns into [""]; toLongOrNull drops that
     * piece, so the result is empty, and any other unparsable piece is skipped too.
     */
    private fun ids(key: String): List<Long> =
        prefs.getString(key, "").orEmpty().split(',').mapNotNull { it.toLongOrNull() }

    private fun putIds(key: String, ids: List<Long>) { prefs.edit().putString(key, ids.joinToString(",")).apply() }

    fun favorites(): Set<Long> = ids("favorites").toSet()

    fun toggleFavorite(id: Long): Set<Long> {
        // Adds the id if it is absent and removes it if present; the Set keeps each id once.
        val now = favorites().let { if (id in it) it - id else it + id }
        putIds("favorites", now.toList())
        return now
    }

    fun isCarMode(): Boolean = prefs.getBoolean("car_mode", false)
    fun setCarMode(enabled: Boolean) { prefs.edit().putBoolean("car_mode", enabled).apply() }

    fun excludedFolders(): Set<String> = prefs.getStringSet("excluded_folders", emptySet()).orEmpty().toSet()

    fun setFolderExcluded(folder: String, excluded: Boolean): Set<String> {
        val now = excludedFolders().let { if (excluded) it + folder else it - folder }
        prefs.edit().putStringSet("excluded_folders", now).apply()
        return now
    }

    fun saveBookmark(id: Long, positionMs: Long) { prefs.edit().putLong("bookmark_$id", positionMs).apply() }

    /** Newest first; a replayed track moves to the front. */
    fun history(): List<Long> = ids("history")

    fun recordPlay(id: Long) {
        // Moves the id to the front, drops its older entry and keeps the 50 most recent, e.g.
        // [3,7,5] becomes [7,3,5] after 7 plays.
        putIds("history", (listOf(id) + history().filter { it != id }).take(50))
        // Both counts are read before this edit, so each play adds exactly one to the track's
        // count and to the total.
        prefs.edit()
            .putInt("plays_$id", playCount(id) + 1)
            .putInt("total_plays", totalPlays() + 1)
            .apply()
    }

    fun playCount(id: Long): Int = prefs.getInt("plays_$id", 0)
    fun totalPlays(): Int = prefs.getInt("total_plays", 0)

    /**
     * Names come back in alphabetical order, whatever order they were created in.
     */
    fun playlistNames(): List<String> = prefs.getStringSet("playlists", emptySet()).orEmpty().sorted()

    /** A blank or existing name is refused. */
    fun createPlaylist(name: String): Boolean {
        val clean = name.trim()
        // The name is trimmed before the check, so " Rock " counts as a duplicate of "Rock".
        if (clean.isEmpty() || clean in playlistNames()) return false
        prefs.edit().putStringSet("playlists", playlistNames().toSet() + clean).apply()
        return true
    }

    fun addToPlaylist(name: String, id: Long) {
        val list = playlist(name)
        // An id already in the list is ignored; a new one goes to the end, which keeps the list in
        // insertion order.
        if (id !in list) putIds("playlist_$name", list + id)
    }

    fun playlist(name: String): List<Long> = ids("playlist_$name")
}
