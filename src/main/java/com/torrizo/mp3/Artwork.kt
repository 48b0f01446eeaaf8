/*
 * Loads a track's embedded cover picture off the main thread and shows it in a Compose tile, with
 * an icon fallback. TrackArtwork starts the load through produceState keyed on the uri. The tile
 * shows the icon until a bitmap arrives. loadEmbeddedArtwork turns every failure into null, so
 * missing art and unreadable art look the same to the caller.
 */
package com.torrizo.mp3

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads embedded album art off the audio file via
 * MediaMetadataRetriever. Returns null if there's no embedded art or it can't be read.
 */
suspend fun loadEmbeddedArtwork(context: Context, uri: Uri): ImageBitmap? = withContext(Dispatchers.IO) {
    // Exceptions from setDataSource or decoding are caught here and become null through getOrNull.
    runCatching {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(context, uri)
            // The labeled return exits with null when the file has no embedded picture, and the
            // finally block still runs.
            val bytes = mmr.embeddedPicture ?: return@runCatching null
            // decodeByteArray returns null for bytes it cannot decode, which yields null art
            // rather than an error.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        } finally {
            mmr.release()
        }
    }.getOrNull()
}

/** Cover image for a track: embedded art if present, else an equalizer icon on a fallback-colored tile. */
@Composable
fun TrackArtwork(uri: Uri?, modifier: Modifier = Modifier, fallback: Color = Yellow) {
    val context = LocalContext.current
    // A new uri resets the state to null and restarts the load.
    val art by produceState<ImageBitmap?>(initialValue = null, uri) {
        value = if (uri != null) loadEmbeddedArtwork(context, uri) else null
    }
    Box(modifier = modifier.background(fallback), contentAlignment = Alignment.Center) {
        // Copying the delegated state into a local lets the null check smart-cast it.
        val a = art
        if (a != null) {
            Image(
                bitmap = a,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The icon fills 45% of the tile, centered over the fallback color.
            Icon(
                Icons.Filled.GraphicEq,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(0.45f),
                tint = Color.Black,
            )
        }
    }
}
