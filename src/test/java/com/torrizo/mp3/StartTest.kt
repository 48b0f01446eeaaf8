/*
 * Runs the launch path from the splash screen into MainActivity and saves a rendered screenshot of
 * it.
 */
package com.torrizo.mp3

import android.graphics.Bitmap
import androidx.core.view.drawToBitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start, and the README's start command: SplashActivity, then MainActivity with the library. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest : AppTest() {
    @Test
    fun splashOpensMainActivityWithTheScannedTracks() {
        listOf("Alpha", "Bravo", "Charlie").forEach { addTrack(it) }
        val splash = launch(SplashActivity::class.java)
        // At 1.6 s the splash has started nothing; by 2.0 s it has started MainActivity and is
        // finishing, so its delay falls between the two.
        idle(1600)
        assertNull(shadowOf(splash).nextStartedActivity)
        idle(400)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)

        // MainActivity is launched with the splash's own intent, as the system would.
        val main = launch(MainActivity::class.java, next)
        waitFor("the header's count") { exists("3 titres • offline") }
        // NATIVE graphics mode makes drawToBitmap render real pixels, at the 360×640 dp xhdpi size
        // set on the class, into target/start.png.
        val png = File("target/start.png")
        png.outputStream().use { main.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("MainActivity shows: ${labels()}\nScreen: ${png.absolutePath}")
    }
}
