/*
 * Orders tracks longest first by swapping the arguments to compareValues.
 */
package com.torrizo.mp3

class DurationDescendingComparator : Comparator<Track> {
    override fun compare(a: Track, b: Track): Int =
        compareValues(b.duration, a.duration)
}
