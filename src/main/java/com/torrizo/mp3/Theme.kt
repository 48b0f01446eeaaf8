/*
 * Shared colours: the icons tint active states Yellow and idle ones Ink.
 */
package com.torrizo.mp3

import androidx.compose.ui.graphics.Color

val Yellow = Color(0xFFFFD600)
val Ink = Color(0xFFF4F0DC)
val Panel = Color(0xFF171717)
