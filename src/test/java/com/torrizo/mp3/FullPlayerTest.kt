/*
 * Robolectric tests of the full player screen and the code behind it. Most tests add tracks,
 * launch MainActivity, start playback and open the full player, then click by label and check the
 * player's position or the stored state. Timing steps alternate idle, which only advances the
 * looper, with waitFor, which also gives the player's threads real time. Position checks use
 * ranges because playback keeps moving between the action and the check.
 */
package com.torrizo.mp3

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class FullPlayerTest : AppTest() {
    private lateinit var activity: MainActivity
    /**
     * Read live from the service's player on each access.
     */
    private val position get() = player.currentPosition

    /** Plays the first of [titles] (30 s tones) from the Library tab and opens the full player. */
    private fun openPlayer(vararg titles: String): List<Long> {
        // Tracks are added before launch so that launchMain's count matches.
        val ids = titles.map { addTrack(it, seconds = 30.0) }
        activity = launchMain(titles.size)
        play(titles[0])
        // Clicking the mini player row, which shows the title and Artiste, opens the full player.
        click(titles[0], "Artiste")
        assertTrue(exists("NOW PLAYING"))
        return ids
    }

    @Test
    fun lrcParsingKeepsTimedLinesSorted() {
        // Mixed input: a metadata tag, two stamps on one line, a line with no stamp, and a stamp
        // with a colon before its millisecond field.
        val lines = parseLrc("[ar:Nina]\n[00:12.50]Deux\n[00:01.2][01:00.00]Un\nsans temps\n[00:03:007]Trois")
        // Each stamp becomes its own line, sorted by time: [00:01.2] reads as 1200 ms and
        // [00:03:007] as 3007 ms, while untimed lines and tags are dropped.
        assertEquals(listOf(1_200L to "Un", 3_007L to "Trois", 12_500L to "Deux", 60_000L to "Un"), lines.map { it.timeMs to it.text })
    }

    @Test
    fun aPickedLrcFileShowsInThePanelAndATapSeeksToItsLine() {
        openPlayer("Alpha")
        val lrc = File(app.filesDir, "a.lrc").apply { writeText("[00:00.00]Début\n[00:20.00]Refrain") }
        click("PICK LRC")
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // Hands back the file uri as the picker's result, as if the user had chosen it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(lrc)))
        click("LYRICS · afficher")
        assertTrue(exists("Début") && exists("LYRICS · masquer"))
        click("Refrain")
        // Tapping a lyric line seeks to its stamp, here 20 s.
        waitFor("seek to the line") { position >= 20_000L }

        // A file with no stamps gives the no-lyrics message instead.
        lrc.writeText("no stamps here")
        click("PICK LRC")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(lrc)))
        idle()
        assertTrue(exists("Pas de paroles synchronisées. Choisis un fichier .lrc."))
    }

    @Test
    fun theQueueDialogPlaysAChosenItemAndCloses() {
        openPlayer("Alpha", "Bravo", "Charlie")
        click("QUEUE")
        click("Charlie")
        // Choosing the third queue entry plays index 2, and the dialog closes, since DONE is gone.
        waitFor("Charlie") { player.currentMediaItemIndex == 2 }
        assertFalse(exists("DONE"))
        click("QUEUE")
        click("DONE")
        assertFalse(exists("DONE"))
        assertEquals(2, player.currentMediaItemIndex)
    }

    @Test
    fun theABLoopJumpsBackUntilCleared() {
        openPlayer("Alpha")
        waitFor("1 s") { position >= 1_000L }
        idle(500)
        click("A —")
        waitFor("2.5 s") { position >= 2_500L }
        idle(500)
        click("B —")
        var last = position
        // Succeeds on the first reading lower than the one before, which is the jump back from B
        // to A.
        waitFor("jump back to A") { position.let { now -> (now < last).also { last = now } } }
        click("CLEAR LOOP")
        // After clearing, playback runs past the old B point at 2.5 s.
        waitFor("past B") { position > 6_000L }
        assertTrue(exists("A —") && exists("B —"))

        click("A —")
        // Seeking to 0 puts playback before A, and the check below expects B's label to stay
        // unchanged.
        player.seekTo(0)
        idle(600)
        click("B —")
        assertTrue(exists("B —"))
    }

    @Test
    fun theBookmarkSavesThePlayingPosition() {
        val (id) = openPlayer("Alpha")
        player.seekTo(12_000)
        idle(600)
        click("BOOKMARK")
        // Reads the store's preferences file directly, under the bookmark_<id> key that
        // PlayerStore writes.
        val saved = app.getSharedPreferences("danke_player_v10_store", 0).getLong("bookmark_$id", -1)
        // A range, because playback keeps running during the 600 ms idle after the seek.
        assertTrue("$saved", saved in 12_000L..13_000L)
    }

    @Test
    fun focusModeHidesTrackInfoAndLyricsAndShowsThemAgain() {
        openPlayer("Alpha")
        // The track info starts with the 30 s duration, shown as 0:30.
        waitFor("track info") { labels().any { it.startsWith("0:30 • ") } }
        click("Focus")
        assertFalse(labels().any { it.startsWith("0:30 • ") } || exists("LYRICS · afficher"))
        click("Focus")
        assertTrue(labels().any { it.startsWith("0:30 • ") } && exists("LYRICS · afficher"))
    }

    @Test
    fun theWaveformHasAbout48PeaksLouderPartsHigherCachedPerUri() {
        val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, addTrack("Alpha"))
        seedDecoder(uri, 0.1, 0.1, 0.8, 0.8)
        val peaks = runBlocking { WaveformCache.load(app, uri) }
        // Four seconds of 8000 Hz mono give 32000 samples, or 125 blocks of 256, which are grouped
        // into 48 bars.
        assertEquals(48, peaks.size)
        assertTrue(peaks.all { it in 0f..1f })
        // The first bars come from the 0.1 seconds and the last from the 0.8 ones.
        assertEquals(0.1f, peaks.first(), 0.02f)
        assertEquals(0.8f, peaks.last(), 0.02f)
        // The second load returns the cached list object itself.
        assertSame(peaks, runBlocking { WaveformCache.load(app, uri) })
        // A uri with no file gives an empty list rather than an exception.
        assertEquals(emptyList<Float>(), runBlocking { WaveformCache.load(app, Uri.parse("file:///nothing.mp3")) })
    }

    @Test
    fun carModeIsKeptAcrossRestartsAndDrivesThePlayer() {
        openPlayer("Alpha", "Bravo")
        click("Fermer")
        click("Car mode")
        assertTrue(exists("DANKE://DRIVE") && PlayerStore(app).isCarMode())
        // Closing and relaunching shows that car mode is read back from PlayerStore.
        closeActivities()
        launchMain(2)
        assertTrue(exists("DANKE://DRIVE"))
        idle(600)
        clickUnlabeled(0) // next, play-pause, previous, close: the last buttons without a label
        waitFor("next") { player.currentMediaItemIndex == 1 }
        idle(600)
        clickUnlabeled(1)
        waitFor("paused") { !player.isPlaying }
        clickUnlabeled(2)
        waitFor("previous") { player.currentMediaItemIndex == 0 }
        player.seekTo(20_000)
        idle(600)
        // From 20 s, -15s lands near 5 s and +15s lands back near 20 s; the ranges allow for
        // playback moving on.
        click("-15s")
        waitFor("-15 s") { position in 5_000L..6_000L }
        idle(600)
        click("+15s")
        waitFor("+15 s") { position in 20_000L..21_000L }
        click("RETOUR AU LECTEUR")
        // Leaving from the drive screen returns to the full player and clears the stored flag.
        assertTrue(exists("NOW PLAYING") && !exists("DANKE://DRIVE") && !PlayerStore(app).isCarMode())
        click("Fermer")
        click("Car mode")
        // The fourth unlabelled button from the end is close, following the order noted above.
        clickUnlabeled(3)
        assertFalse(exists("DANKE://DRIVE") || PlayerStore(app).isCarMode())
    }
}
