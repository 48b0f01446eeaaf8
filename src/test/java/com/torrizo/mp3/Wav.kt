/*
 * Builds an in-memory 16-bit mono WAV file of a sine tone for tests that need audio that decodes.
 */
package com.torrizo.mp3

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

object Wav {
    /** 16-bit PCM mono WAV (RIFF header + sine tone at [amplitude] of full scale). */
    fun bytes(seconds: Double = 3.0, amplitude: Double = 0.5, sampleRate: Int = 8000, freq: Double = 440.0): ByteArray {
        // Defaults give 3 s × 8000 = 24 000 samples, 48 000 data bytes and 48 044 bytes in all.
        val samples = (seconds * sampleRate).toInt()
        val dataBytes = samples * 2
        val buf = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size counts everything after that field: the 36 remaining header bytes plus the
        // data.
        buf.put("RIFF".toByteArray()).putInt(36 + dataBytes).put("WAVE".toByteArray())
        // Chunk size 16, format 1 (PCM), 1 channel, then byte rate sampleRate × 2, block align 2
        // and 16 bits per sample.
        buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(sampleRate).putInt(sampleRate * 2).putShort(2).putShort(16)
        buf.put("data".toByteArray()).putInt(dataBytes)
        for (i in 0 until samples) {
            // Scaled by 32767, so amplitude 0.5 peaks near 16383; toInt() truncates toward zero.
            buf.putShort((sin(2 * PI * freq * i / sampleRate) * amplitude * Short.MAX_VALUE).toInt().toShort())
        }
        return buf.array()
    }
}
