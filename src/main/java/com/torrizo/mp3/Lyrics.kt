package com.torrizo.mp3

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

data class LyricLine(val timeMs: Long, val text: String)

private val LrcStamp = Regex("""\[(\d+):(\d{1,2})(?:[.:](\d{1,3}))?]""")

/**
 * Parses LRC text: each [mm:ss.xx] stamp of a line gives that line's text at its time. Tags such as
 * [ar:…] match no stamp and are skipped; the result is sorted by time.
 */
fun parseLrc(text: String): List<LyricLine> = text.lineSequence().flatMap { line ->
    val words = LrcStamp.replace(line, "").trim()
    LrcStamp.findAll(line).map { m ->
        val (min, sec, frac) = m.destructured
        LyricLine(min.toLong() * 60_000 + sec.toLong() * 1_000 + frac.padEnd(3, '0').toLong(), words)
    }
}.sortedBy { it.timeMs }.toList()

/** Lyrics with the line being sung in Yellow; a tap on a line seeks there. */
@Composable
fun LyricsPanel(activity: MainActivity, lines: List<LyricLine>, snapshot: PlayerSnapshot) {
    if (lines.isEmpty()) {
        Text("Pas de paroles synchronisées. Choisis un fichier .lrc.", color = Ink.copy(alpha = .55f), fontSize = 12.sp, modifier = Modifier.padding(vertical = 8.dp))
        return
    }
    val current = lines.indexOfLast { it.timeMs <= snapshot.position }
    Column(Modifier.fillMaxWidth().heightIn(max = 220.dp).verticalScroll(rememberScrollState())) {
        lines.forEachIndexed { i, line ->
            Text(
                line.text.ifBlank { "♪" },
                color = if (i == current) Yellow else Ink.copy(alpha = .5f),
                fontWeight = if (i == current) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier.fillMaxWidth().clickable { activity.controller?.seekTo(line.timeMs) }.padding(vertical = 3.dp),
            )
        }
    }
}
