/*
 * Formats milliseconds as minutes:seconds, e.g. 125000 gives 2:05.
 */
package com.torrizo.mp3

fun formatDuration(ms: Long): String {
    val sec = ms.coerceAtLeast(0L) / 1000
    return "%d:%02d".format(sec / 60, sec % 60)
}

fun Long.msToClock(): String = formatDuration(this)
