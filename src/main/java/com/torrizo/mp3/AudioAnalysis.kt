package com.torrizo.mp3

/**
 * Loudness measurements of a recording and the suggested playback gain.
 */
data class AudioAnalysis(
    val rmsDbfs: Float,      // overall loudness
    val peakDbfs: Float,     // highest sample peak in dBFS
    val suggestedGainDb: Float, // suggested playback gain in dB
)
