/*
 * Compares the current set of library ids with the set saved by the previous call, then stores the
 * new set and the resulting counts so lastDiff can return them later without rescanning.
 */
package com.torrizo.mp3

import android.content.Context

class LibrarySnapshotStore(context: Context) {
    private val prefs = context.getSharedPreferences("danke_player_v10_library", Context.MODE_PRIVATE)

    fun compareAndSave(ids: Set<Long>): LibraryDiff {
        val previous = prefs.getStringSet("ids", emptySet()).orEmpty().mapNotNull { it.toLongOrNull() }.toSet()
        // With no saved ids, as on the first scan, everything would count as added, so only the
        // total is reported.
        val diff = if (previous.isEmpty()) LibraryDiff(total = ids.size) else LibraryDiff(
            added = (ids - previous).size,
            removed = (previous - ids).size,
            total = ids.size
        )
        prefs.edit()
            .putStringSet("ids", ids.map { it.toString() }.toSet())
            .putInt("last_added", diff.added)
            .putInt("last_removed", diff.removed)
            .putInt("last_total", diff.total)
            .putLong("last_scan", System.currentTimeMillis())
            .apply()
        return diff
    }

    fun lastDiff(): LibraryDiff = LibraryDiff(
        added = prefs.getInt("last_added", 0),
        removed = prefs.getInt("last_removed", 0),
        total = prefs.getInt("last_total", 0)
    )
}
