/*
 * Runs MediaExtractor and MediaCodec in one synchronous loop that feeds compressed samples in and
 * drains PCM out, turning each output buffer into floats for the caller's callback. Input and
 * output take turns in the same loop with short timeouts, so neither side waits on the other for
 * long. Any exception, including a missing decoder or an unreadable uri, becomes a false result,
 * and finally blocks release the codec and extractor once they exist.
 */
package com.torrizo.mp3

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteOrder

/** Decodes a file's first audio track to 16-bit PCM, shared by the waveform and normalisation. */
object PcmDecoder {
    /**
     * Each dequeue waits at most 10 ms; on a timeout it returns a negative index and the loop
     * moves on.
     */
    private const val TIMEOUT_US = 10_000L

    /**
     * Hands each decoded chunk to [onChunk] as samples between -1 and 1 (channels interleaved).
     * Returns false when the file has no audio track that a decoder can read.
     */
    fun decode(context: Context, uri: Uri, onChunk: (FloatArray) -> Unit): Boolean = runCatching {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(context, uri, null)
            // The first track whose MIME type starts with audio/ wins, so earlier video or text
            // tracks are skipped.
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return@runCatching false
            val format = extractor.getTrackFormat(track)
            extractor.selectTrack(track)
            val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            try {
                codec.configure(format, null, null, 0)
                codec.start()
                val info = MediaCodec.BufferInfo()
                var inputDone = false
                while (true) {
                    if (!inputDone) {
                        val index = codec.dequeueInputBuffer(TIMEOUT_US)
                        if (index >= 0) {
                            val size = extractor.readSampleData(codec.getInputBuffer(index)!!, 0)
                            // A negative size means the extractor has no more samples; an empty
                            // buffer flagged end-of-stream tells the codec to flush what it holds.
                            if (size < 0) {
                                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                codec.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    // Negative results (timeout, format or buffer changes) are skipped, and the
                    // loop goes back to feed more input.
                    val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                    if (index < 0) continue
                    // Narrows the buffer to its valid bytes and reads them as little-endian 16-bit
                    // samples; dividing by 32768 maps -32768..32767 to -1 up to just under 1, e.g.
                    // 16384 becomes 0.5.
                    val shorts = codec.getOutputBuffer(index)!!.apply { position(info.offset); limit(info.offset + info.size) }
                        .slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                    // Empty buffers, such as a bare end-of-stream marker, produce no callback.
                    if (shorts.hasRemaining()) onChunk(FloatArray(shorts.remaining()) { shorts.get() / 32768f })
                    codec.releaseOutputBuffer(index, false)
                    // The loop ends only when the codec echoes the end-of-stream flag, after that
                    // buffer's samples have been delivered.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
                codec.stop()
            } finally {
                codec.release()
            }
            true
        } finally {
            extractor.release()
        }
    }.getOrDefault(false)
}
