/*
 * Counts of items added and removed since the previous scan, plus the current total.
 */
package com.torrizo.mp3

data class LibraryDiff(
    val added: Int = 0,
    val removed: Int = 0,
    val total: Int = 0
)
