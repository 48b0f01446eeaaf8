/*
 * Shows a full-screen splash screen, then moves on to MainActivity after a fixed 1900 ms delay. An
 * infinite transition drives a slow zoom on the background image. A translucent black layer sits
 * between the image and a bottom-anchored column of title text and a progress bar. The timer runs
 * inside the composition, so it starts when setContent first composes.
 */
package com.torrizo.mp3

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

class SplashActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            // The transition lives only as long as this composition, so the zoom stops once the
            // activity finishes.
            val infinite = rememberInfiniteTransition(label = "loader")
            // Zoom runs from 1.0 to 1.05 over 2400 ms, then reverses. The activity leaves at 1900
            // ms, so only part of the first upward sweep is seen and 1.05 is never reached.
            val zoom by infinite.animateFloat(
                initialValue = 1f,
                targetValue = 1.05f,
                animationSpec = infiniteRepeatable(animation = tween(2400), repeatMode = RepeatMode.Reverse),
                label = "zoom"
            )

            // With the Unit key the effect starts once per composition and is not restarted by
            // recomposition. If the activity is recreated, the 1900 ms wait starts over.
            LaunchedEffect(Unit) {
                delay(1900)
                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                // Finishing removes the splash from the back stack, so pressing Back in
                // MainActivity does not return here.
                finish()
            }

            // The black background shows wherever the image has not painted.
            Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
                Image(
                    painter = painterResource(id = R.drawable.danke_bro_background),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().scale(zoom),
                    contentScale = ContentScale.Crop
                )
                // This 28% black layer darkens the image under the text and progress bar.
                Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = .28f)))
                Column(
                    modifier = Modifier.align(Alignment.BottomCenter).padding(28.dp).fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("DANKE://PLAYER V10", color = Yellow, fontSize = 26.sp, fontWeight = FontWeight.Black)
                    Spacer(Modifier.height(6.dp))
                    Text("LIBRARY GUARD / BACKUP VAULT / NO CLOUD", color = Color.White.copy(alpha = .82f), fontSize = 11.sp)
                    Spacer(Modifier.height(16.dp))
                    // No progress value is passed, so the bar is indeterminate and does not follow
                    // the 1900 ms timer.
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Yellow, trackColor = Color.White.copy(alpha = .16f))
                }
            }
        }
    }
}
