/*
 * Checks playback as it reaches the service player from three sides: taps in MainActivity, intents
 * sent to PlaybackService, and the home-screen widget. Every test asserts on the same `player`, so
 * UI controls, intents and restarts are all expected to act on that one instance. Session save and
 * restore across a destroyed and restarted service, and the volume set from stored normalisation
 * gains, are checked the same way. The local queue() helper builds 30-second tracks, which keeps
 * seek and remaining-time figures predictable.
 */
package com.torrizo.mp3

import android.appwidget.AppWidgetManager
import android.content.ContentUris
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PlaybackTest : AppTest() {
    /**
     * Each title becomes a 30-second media store track and a MediaItem whose mediaId is the track
     * id as a string, with its content URI and fixed artist "Artiste" and album "Album", as later
     * title and artist checks read them back.
     */
    private fun queue(vararg titles: String): List<MediaItem> = titles.map { title ->
        val id = addTrack(title, seconds = 30.0)
        mediaItemOf(id.toString(), ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), title, "Artiste", "Album")
    }

    /**
     * Delivers an intent with the given action straight to the running service's start command, as
     * the widget does.
     */
    private fun command(action: String) = serviceController.withIntent(Intent(app, PlaybackService::class.java).setAction(action)).startCommand(0, 0)

    @Test
    fun aTappedLibraryRowPlaysItsListAndTheMiniPlayerControlsIt() {
        val ids = listOf("Alpha", "Bravo", "Charlie").map { addTrack(it) }
        val activity = launchMain(3)
        click("LIBRARY")
        // Tapping Bravo queues the whole three-row list starting at index 1, hence a count of 3
        // and Bravo's id as current.
        click("Bravo")
        waitFor("playing") { player.isPlaying }
        assertEquals(3, player.mediaItemCount)
        assertEquals(ids[1].toString(), player.currentMediaItem?.mediaId)
        assertEquals("Bravo", player.mediaMetadata.title.toString())
        assertEquals(listOf(ids[1]), activity.store.history())
        assertEquals(1, activity.store.totalPlays())

        waitFor("mini player") { exists("Pause") }
        assertTrue(exists("Bravo") && exists("Artiste"))
        click("Pause")
        waitFor("paused") { !player.isPlaying }
        waitFor("play icon") { exists("Play") }
        click("Play")
        waitFor("resumed") { player.isPlaying }
        // Clicking the mini player by its title and artist opens the full player.
        click("Bravo", "Artiste")
        assertTrue(exists("NOW PLAYING"))
    }

    @Test
    fun theFullPlayerTransportReachesTheServicePlayer() {
        listOf("Alpha", "Bravo", "Charlie").forEach { addTrack(it, seconds = 30.0) }
        launchMain(3)
        click("LIBRARY")
        click("Alpha")
        waitFor("playing") { player.isPlaying }
        click("HOME")
        click("LECTEUR")
        waitFor("full player") { exists("NOW PLAYING") && exists("Pause") }
        click("Pause")
        waitFor("paused") { !player.isPlaying }
        click("Suivant")
        waitFor("next item") { player.currentMediaItemIndex == 1 }
        click("Précédent")
        waitFor("previous item") { player.currentMediaItemIndex == 0 }
        click("Shuffle")
        waitFor("shuffle on") { player.shuffleModeEnabled }
        // Repeat cycles OFF → ALL → ONE → OFF, one click per step, each step awaited before the
        // next.
        for (mode in listOf(Player.REPEAT_MODE_ALL, Player.REPEAT_MODE_ONE, Player.REPEAT_MODE_OFF)) {
            idle(600)
            click("Repeat mode")
            waitFor("repeat $mode") { player.repeatMode == mode }
        }
        // "-0:30" is the remaining time for the full 30 s length, shown once the duration is
        // known, which the seek slider needs.
        waitFor("duration known") { exists("-0:30") }
        // Half of the 30 s track is 15 000 ms; the 14–16 s window leaves room for the clock moving
        // on.
        slide(0, 0.5f)
        waitFor("seek to the middle") { player.currentPosition in 14_000L..16_000L }
        idle(600)
        // +10 s from about 15 s must reach at least 24 s, and −10 s brings it back to 14–16 s,
        // shown as 0:15.
        click("+10s")
        waitFor("+10 s") { player.currentPosition >= 24_000L }
        idle(600)
        click("-10s")
        waitFor("-10 s") { player.currentPosition in 14_000L..16_000L }
        waitFor("shown back") { exists("0:15") }
    }

    @Test
    fun theSessionIsRestoredByANewServiceAndClearedOnRequest() {
        val items = queue("Alpha", "Bravo", "Charlie")
        // Index 1 at 1 500 ms with shuffle, repeat all and speed 1.5 sets every field the
        // restarted service is checked for.
        player.setMediaItems(items, 1, 1_500L)
        player.shuffleModeEnabled = true
        player.repeatMode = Player.REPEAT_MODE_ALL
        player.setPlaybackSpeed(1.5f)
        // The session is saved explicitly before destroy; startService() then brings up a new
        // service whose restored queue is read from player.
        command("danke.playback.SAVE_SESSION")
        serviceController.destroy()

        startService()
        assertEquals(items.map { it.mediaId }, (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId })
        assertEquals("Bravo", player.getMediaItemAt(1).mediaMetadata.title.toString())
        assertEquals(1, player.currentMediaItemIndex)
        assertEquals(1_500L, player.currentPosition)
        assertTrue(player.shuffleModeEnabled)
        assertEquals(Player.REPEAT_MODE_ALL, player.repeatMode)
        assertEquals(1.5f, player.playbackParameters.speed)

        // After CLEAR_SESSION the next service finds nothing to restore and starts with an empty
        // queue.
        command("danke.playback.CLEAR_SESSION")
        serviceController.destroy()
        startService()
        assertEquals(0, player.mediaItemCount)
    }

    @Test
    fun transportIntentsActOnTheServicePlayer() {
        player.setMediaItems(queue("Alpha", "Bravo", "Charlie"))
        player.prepare()
        // The first TOGGLE starts the prepared queue; the second only clears playWhenReady.
        command("danke.playback.TOGGLE")
        waitFor("playing") { player.isPlaying }
        command("danke.playback.NEXT")
        assertEquals(1, player.currentMediaItemIndex)
        command("danke.playback.PREVIOUS")
        assertEquals(0, player.currentMediaItemIndex)
        waitFor("playing again") { player.isPlaying }
        command("danke.playback.TOGGLE")
        assertFalse(player.playWhenReady)
    }

    @Test
    fun normalisationSetsThePlayerVolumeFromTheStoredGain() {
        val items = queue("Alpha", "Bravo")
        val store = NormalizationStore(app)
        // −6 dB is 10^(−6/20) ≈ 0.501 in linear volume, hence 0.50 ± 0.01 once the items are set.
        items.forEach { store.saveGain(it.mediaId.toLong(), -6f) }
        store.setEnabled(true)
        player.setMediaItems(items)
        assertEquals(0.50f, player.volume, 0.01f)
        // Disabling does not change the volume at once; the move to the next item resets it to 1.
        store.setEnabled(false)
        player.seekToNextMediaItem()
        assertEquals(1f, player.volume)
    }

    @Test
    fun theWidgetShowsWhatPlaysAndSendsCommands() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(PlayerWidgetProvider::class.java, R.layout.widget_player)
        fun view(viewId: Int) = widgets.getViewFor(id).findViewById<View>(viewId)!!
        fun text(viewId: Int) = (view(viewId) as TextView).text.toString()
        // Before anything plays the widget shows fixed placeholder text and PLAY.
        assertEquals("DANKE://PLAYER\nLOCAL AUDIO • NO CLOUD", text(R.id.widget_meta))
        assertEquals("PLAY", text(R.id.widget_play))

        player.setMediaItems(queue("Alpha"))
        player.prepare()
        player.play()
        waitFor("playing") { player.isPlaying }
        // Idling runs the posted widget update that follows the player's state change.
        idle()
        assertEquals("Alpha\nArtiste", text(R.id.widget_meta))
        assertEquals("PAUSE", text(R.id.widget_play))

        // Each button sends a start-service intent; nextStartedService consumes the recorded
        // intent, so each pass reads the one its own click sent.
        for ((button, action) in listOf(R.id.widget_prev to "PREVIOUS", R.id.widget_play to "TOGGLE", R.id.widget_next to "NEXT")) {
            view(button).performClick()
            val sent = shadowOf(app).nextStartedService
            assertEquals("danke.playback.$action", sent.action)
            assertEquals(PlaybackService::class.java.name, sent.component?.className)
        }
        // A tap on the widget body opens MainActivity.
        view(R.id.widget_root).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
