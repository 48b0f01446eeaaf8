/*
 * String keys naming the bass, loudness, equalizer and flat commands.
 */
package com.torrizo.mp3

object FxCommands {
    const val BASS = "danke.fx.BASS"
    const val LOUDNESS = "danke.fx.LOUDNESS"
    const val EQ = "danke.fx.EQ"
    const val FLAT = "danke.fx.FLAT"
}
