package com.torrizo.mp3

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Analyses the playing track, saves its suggested gain and switches normalisation on or off. */
@Composable
internal fun NormalizationCard(current: Track?) {
    val context = LocalContext.current
    val store = remember { NormalizationStore(context) }
    var enabled by remember { mutableStateOf(store.enabled()) }
    var result by remember(current?.id) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Surface(shape = RoundedCornerShape(18.dp), color = Panel) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("NORMALISATION", color = Yellow, fontWeight = FontWeight.Bold)
                    Text(current?.title ?: "Lance un morceau pour l'analyser.", color = Ink.copy(.58f), fontSize = 11.sp)
                }
                Switch(
                    checked = enabled,
                    onCheckedChange = { enabled = it; store.setEnabled(it) },
                    colors = SwitchDefaults.colors(checkedThumbColor = Color.Black, checkedTrackColor = Yellow),
                )
            }
            TextButton(enabled = current != null, onClick = {
                current?.let { track ->
                    scope.launch {
                        val analysis = withContext(Dispatchers.IO) { AudioAnalyzer.analyze(context, track.uri) }
                        result = if (analysis == null) {
                            "Analyse impossible : fichier illisible."
                        } else {
                            store.saveGain(track.id, analysis.suggestedGainDb)
                            "RMS %.1f dBFS • crête %.1f dBFS • gain %+.1f dB".format(analysis.rmsDbfs, analysis.peakDbfs, analysis.suggestedGainDb)
                        }
                    }
                }
            }) { Text("ANALYSER") }
            result?.let { Text(it, color = Ink, fontSize = 12.sp) }
        }
    }
}
