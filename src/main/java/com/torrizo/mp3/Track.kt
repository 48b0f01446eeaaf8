/*
 * Immutable record of one track: id, display metadata, content Uri, folder.
 */
package com.torrizo.mp3

import android.net.Uri

data class Track(
    val id: Long,
    val title: String,
    val artist: String,
    val album: String,
    val duration: Long,
    val uri: Uri,
    val folder: String
)
