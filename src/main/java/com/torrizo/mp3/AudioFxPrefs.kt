/*
 * Saved effect settings, defaulting to no boost and a flat five-point curve.
 */
package com.torrizo.mp3

data class AudioFxPrefs(
    val bass: Int = 0,
    val loudnessMb: Int = 0,
    val curve: List<Int> = listOf(0, 0, 0, 0, 0),
    val preset: String = "FLAT"
)
