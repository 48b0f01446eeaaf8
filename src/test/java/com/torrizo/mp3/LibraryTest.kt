/*
 * Drives the library features end to end under Robolectric: each test seeds tracks in the media
 * store, launches MainActivity, moves between tabs by clicking visible labels, then checks the
 * shown text or what PlayerStore holds. Permissions, rescans, folder exclusion, search,
 * favourites, recent plays, playlists and the smart mixes each get one test. A fresh
 * PlayerStore(app) is used both to seed favourites and plays before launch and to read back what
 * the UI saved. Screen text is French, so assertions match those exact strings, counts included.
 */
package com.torrizo.mp3

import android.Manifest
import android.content.ContentUris
import android.content.pm.PackageManager
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LibraryTest : AppTest() {
    @Test
    fun withoutThePermissionItAsksAndScansOnceGranted() {
        // 185_000 ms is 3 min 5 s, which is why the library row later reads "Nina • 3:05".
        addTrack("Alpha", artist = "Nina", durationMs = 185_000)
        // Denying before launch means the activity must request READ_MEDIA_AUDIO itself and start
        // with an empty library, "0 titres".
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val activity = launch(MainActivity::class.java)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_MEDIA_AUDIO), request.requestedPermissions.toList())
        assertTrue(exists("0 titres • offline"))

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        // The grant is delivered by hand with the request's own code and permission list, and the
        // header only reaches 1 track after it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor("scan") { exists("1 titres • offline") }
        click("LIBRARY")
        assertTrue(exists("Nina • 3:05"))
    }

    @Test
    fun aRescanShowsWhatWasAddedAndRemoved() {
        val gone = addTrack("Alpha")
        addTrack("Bravo")
        launchMain(2)
        // Deleting Alpha while the app runs and then adding Charlie gives the rescan one removal
        // and one addition, with Bravo kept, so the diff reads +1, −1 and 2 indexed.
        app.contentResolver.delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, gone), null, null)
        addTrack("Charlie")
        click("STUDIO")
        click("RESCANNER")
        waitFor("diff") { exists("+1 nouveau(x) • −1 disparu(s) • 2 titres indexés") }
    }

    @Test
    fun anExcludedFolderLeavesEveryTabUntilIncludedAgain() {
        addTrack("Rock One", folder = "Music/Rock/")
        addTrack("Jazz One", folder = "Music/Jazz/")
        launchMain(2)
        click("STUDIO")
        // The folder switch label ends with the absolute folder path, and that exact text is what
        // excludedFolders() is expected to hold.
        val jazz = labels().single { it.endsWith("/Music/Jazz") }
        toggle(1) // switches: normalisation, then the folders sorted: Jazz, Rock
        // Switching Jazz off excludes the folder and rescans, so the header drops from 2 tracks to
        // 1.
        waitFor("rescan without Jazz") { exists("1 titres • offline") }
        assertEquals(setOf(jazz), PlayerStore(app).excludedFolders())
        click("LIBRARY")
        assertTrue(exists("Rock One") && !exists("Jazz One"))
        click("STUDIO")
        // Toggling the same switch again lifts the exclusion and the count returns to 2.
        toggle(1)
        waitFor("Jazz back") { exists("2 titres • offline") }
    }

    @Test
    fun librarySearchFiltersAndTheFavouriteToggleIsKept() {
        val bravo = addTrack("Bravo", artist = "Nina")
        addTrack("Alpha", album = "Nocturnes")
        launchMain(2)
        click("LIBRARY")
        // The first argument is the field's current text, the hint at first and then the previous
        // query. Matching ignores case: "NINA" finds artist Nina, "noct" finds album Nocturnes,
        // "zzz" finds nothing.
        typeInto("Rechercher titre, artiste, album", "NINA")
        assertTrue(exists("Bravo") && !exists("Alpha"))
        typeInto("NINA", "noct")
        assertTrue(exists("Alpha") && !exists("Bravo"))
        typeInto("noct", "zzz")
        assertTrue(exists("Aucun titre trouvé."))
        // "bra" leaves Bravo alone on screen, so the single favourite button belongs to Bravo,
        // whose id is then expected in favorites().
        typeInto("zzz", "bra")
        click("Ajouter aux favoris")
        assertEquals(setOf(bravo), PlayerStore(app).favorites())
        // After the toggle the same button carries the remove label, and clicking it empties the
        // stored set.
        assertTrue(exists("Retirer des favoris"))
        click("Retirer des favoris")
        assertEquals(emptySet<Long>(), PlayerStore(app).favorites())
    }

    @Test
    fun homeShowsRecentPlaysNewestFirstAndFavourites() {
        val alpha = addTrack("Alpha")
        addTrack("Bravo")
        // Alpha is a favourite before launch, so it must appear under FAVORIS.
        PlayerStore(app).toggleFavorite(alpha)
        launchMain(2)
        click("LIBRARY")
        click("Alpha")
        click("Bravo")
        click("HOME")
        val screen = labels()
        // The slice runs from the RÉCEMMENT JOUÉS header up to FAVORIS; index 0 is the header, so
        // Bravo must sit at 1 or later and before Alpha, the last play coming first.
        val recent = screen.subList(screen.indexOf("RÉCEMMENT JOUÉS"), screen.indexOf("FAVORIS"))
        assertTrue(recent.toString(), recent.indexOf("Bravo") in 1 until recent.indexOf("Alpha"))
        assertTrue(screen.subList(screen.indexOf("FAVORIS"), screen.size).contains("Alpha"))
        click("Alpha")
        waitFor("Alpha plays") { player.currentMediaItem?.mediaId == alpha.toString() }
        click("LECTEUR")
        assertTrue(exists("NOW PLAYING"))
        click("Fermer")
        click("BIBLIOTHÈQUE")
        assertTrue(exists("Rechercher titre, artiste, album"))
    }

    @Test
    fun playlistsAreCreatedFilledFromThePlayerAndPlayed() {
        val alpha = addTrack("Alpha")
        launchMain(1)
        click("PLAYLISTS")
        // A name made only of spaces creates no playlist, so the stored names stay empty.
        typeInto("Nouvelle playlist", "   ")
        click("CRÉER")
        assertEquals(emptyList<String>(), PlayerStore(app).playlistNames())
        typeInto("   ", "Route")
        click("CRÉER")
        assertTrue(exists("Route (0)"))

        play("Alpha")
        click("HOME")
        click("LECTEUR")
        // From the full player, the Playlists button lists "+ <name>" entries that add the current
        // track to that playlist.
        click("Playlists")
        click("+ Route")
        assertEquals(listOf(alpha), PlayerStore(app).playlist("Route"))
        click("Fermer")
        // Stopping first makes "Lire Route" the thing that starts playback, so the wait checks the
        // playlist's own one-item queue.
        player.stop()
        click("PLAYLISTS")
        assertTrue(exists("Route (1)"))
        click("Lire Route")
        waitFor("the playlist plays") { player.isPlaying && player.mediaItemCount == 1 }
    }

    @Test
    fun smartMixesFollowTheirRules() {
        val played = addTrack("Short Played", durationMs = 100_000)
        addTrack("Short New", durationMs = 120_000)
        addTrack("Long", durationMs = 700_000)
        addTrack("Longer", durationMs = 900_000)
        addTrack("Medium", durationMs = 300_000)
        // With one of five tracks played, the never-played mix holds 4. The short mix takes the
        // 100 s and 120 s tracks, not Medium at 300 s.
        PlayerStore(app).recordPlay(played)
        launchMain(5)
        click("PLAYLISTS")
        assertTrue(exists("MIX • JAMAIS ÉCOUTÉS (4)"))
        assertTrue(exists("MIX • MORCEAUX COURTS (2)"))
        val screen = labels()
        val long = screen.subList(screen.indexOf("MIX • LONGFORM 10+ (2)"), screen.size)
        // 700 s (11:40) and 900 s (15:00) are both over 10 minutes and listed longest first;
        // Medium at 5:00 stays out.
        assertEquals(listOf("Longer", "Long"), long.filter { it.startsWith("Long") })
        assertFalse(long.contains("Medium"))
    }
}
