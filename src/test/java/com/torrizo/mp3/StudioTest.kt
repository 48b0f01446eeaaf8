/*
 * Tests the Studio tab's controls against the audio effects and player inside PlaybackService:
 * equaliser presets and bands, bass boost and loudness, speed, the sleep timer, loudness analysis
 * and the info cards. UI changes reach the service as started-service intents, which the tests
 * deliver themselves before reading the effects back by reflection. Restarting the activity, and
 * sometimes the service, then checks that AudioSettingsStore, SessionVault and NormalizationStore
 * restore what was set. Analysis figures come from decoder data seeded per URI.
 */
package com.torrizo.mp3

import android.content.ContentUris
import android.media.audiofx.AudioEffect
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StudioTest : AppTest() {
    /** The effect of the service's engine of type [T], null before the engine attaches. */
    private inline fun <reified T : AudioEffect> effect(): T? {
        // Reads the service's private field fx, then the first AudioFxEngine field whose type is
        // exactly T; a rename, or two fields of the same type, changes what is read.
        val fx = PlaybackService::class.java.getDeclaredField("fx").apply { isAccessible = true }.get(service)
        return AudioFxEngine::class.java.declaredFields.first { it.type == T::class.java }.apply { isAccessible = true }.get(fx) as T?
    }
    private fun uri(id: Long) = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)

    /** MainActivity with its effects resent to the service, whose equaliser reports a ±15 dB range. */
    private fun launchWithEffects() {
        launchMain(1)
        while (true) {
            // Each intent recorded since launch is delivered in turn until none remain; after
            // each, an attached equaliser is made to report ±1500 millibels so band levels follow
            // from the curve.
            serviceController.withIntent(shadowOf(app).nextStartedService ?: break).startCommand(0, 0)
            effect<Equalizer>()?.setParameter(intArrayOf(Equalizer.PARAM_LEVEL_RANGE), shortArrayOf(-1500, 1500))
        }
        click("STUDIO")
    }

    /**
     * Band levels are in millibels, read for the first five bands.
     */
    private fun bands() = effect<Equalizer>()!!.let { eq -> (0 until 5).map { eq.getBandLevel(it.toShort()).toInt() } }

    @Test
    fun equaliserPresetsAndBandsAreSavedSentAndShownAfterARestart() {
        addTrack("Alpha")
        launchWithEffects()
        click("BASS")
        deliverServiceIntents()
        // The BASS levels are curve percentages of the 1500 mB range: 70 → 1050, 40 → 600, 5 → 75,
        // −5 → −75, −10 → −150.
        assertEquals(listOf(1050, 600, 75, -75, -150), bands())

        closeActivities()
        launchWithEffects()
        // After the restart, the selected preset and the "+70" and "-10" labels come from the
        // saved settings.
        assertTrue(isSelected("BASS") && exists("+70") && exists("-10"))
        assertEquals(listOf(1050, 600, 75, -75, -150), bands())
        // Moving band 0 to −50 gives −50 × 15 = −750 mB and turns the preset into CUSTOM, the
        // other bands kept.
        slide(0, -50f)
        deliverServiceIntents()
        assertEquals(-750, bands()[0])
        assertEquals(AudioFxPrefs(curve = listOf(-50, 40, 5, -5, -10), preset = "CUSTOM"), AudioSettingsStore(app).load())
    }

    @Test
    fun bassAndLoudnessFollowTheSlidersAndSurviveARestart() {
        addTrack("Alpha")
        launchWithEffects()
        // Slider 5 at 50 gives a bass strength of 500, half of BassBoost's 0–1000 range; slider 6
        // at 600 becomes the loudness target gain of 600 millibels.
        slide(5, 50f)
        slide(6, 600f)
        deliverServiceIntents()
        assertEquals(500.toShort(), effect<BassBoost>()!!.roundedStrength)
        assertEquals(600f, effect<LoudnessEnhancer>()!!.targetGain)

        closeActivities()
        // Both the activity and the service are restarted, so the values must come back from
        // storage.
        serviceController.destroy()
        startService()
        launchWithEffects()
        assertEquals(500.toShort(), effect<BassBoost>()!!.roundedStrength)
        assertEquals(600f, effect<LoudnessEnhancer>()!!.targetGain)
        assertTrue(exists("BASS BOOST 50%"))
    }

    @Test
    fun speedReachesThePlayerAndIsKeptInTheSession() {
        addTrack("Alpha", seconds = 30.0)
        launchMain(1)
        play("Alpha")
        click("STUDIO")
        click("1.5x")
        waitFor("speed") { player.playbackParameters.speed == 1.5f }
        // The chosen speed is also written into the saved session.
        assertEquals(1.5f, SessionVault(app).load()!!.speed)
        slide(7, 0.75f)
        waitFor("slider speed") { player.playbackParameters.speed == 0.75f }
    }

    @Test
    fun theSleepTimerPausesAfterItsMinutesAndCanBeCancelled() {
        addTrack("Alpha", seconds = 30.0)
        launchMain(1)
        play("Alpha")
        click("STUDIO")
        // 15m toggles: the second click cancels, the third starts a fresh 15 minutes.
        click("15m")
        assertTrue(exists("Stops in 15 min") && isSelected("15m"))
        click("15m")
        assertFalse(exists("Stops in 15 min"))
        click("15m")
        idle(14 * 60_000L)
        assertTrue(player.playWhenReady)
        // 14 min plus 61 s is 15:01, just past the deadline, so playback pauses and the timer
        // display clears.
        idle(61_000L)
        assertFalse(player.playWhenReady)
        assertFalse(exists("Stops in 15 min") || isSelected("15m"))
    }

    @Test
    fun theNormalisationCardAnalysesSavesAndSwitches() {
        val id = addTrack("Alpha", seconds = 30.0)
        // The expected figures are peak −6.0 dBFS, RMS −9.0 dBFS and a stored gain of −4.97 dB,
        // which brings the −9.03 dB RMS to about −14 dBFS.
        seedDecoder(uri(id), 0.5, 0.5)
        addTrack("Bravo", seconds = 30.0)
        launchMain(2)
        play("Alpha")
        click("STUDIO")
        click("ANALYSER")
        waitFor("figures") { exists("RMS -9.0 dBFS • crête -6.0 dBFS • gain -5.0 dB") }
        assertEquals(-4.97f, NormalizationStore(app).gainDb(id), 0.01f)
        toggle(0)
        assertTrue(NormalizationStore(app).enabled())
        toggle(0)
        assertFalse(NormalizationStore(app).enabled())

        play("Bravo")
        click("STUDIO")
        click("ANALYSER")
        // Bravo has no seeded decoder data, so analysis shows the unreadable-file message instead
        // of figures.
        waitFor("message") { exists("Analyse impossible : fichier illisible.") }
    }

    @Test
    fun analysisGivesQuieterTracksMoreGainButNeverLiftsThePeakOverZero() {
        val (loud, quiet, sparse) = listOf("Loud", "Quiet", "Sparse").map { uri(addTrack(it)) }
        seedDecoder(loud, 0.5)
        seedDecoder(quiet, 0.05)
        // 39 zeros then one 0.9 sample: the RMS is very low, but the gain is held so the peak of
        // 20·log10(0.9) ≈ −0.92 dBFS lands at 0, giving a gain equal to −peak.
        seedDecoder(sparse, *DoubleArray(39) + 0.9)
        val gains = listOf(loud, quiet, sparse).map { AudioAnalyzer.analyze(app, it)!! }
        // Quiet sits 20 dB below Loud, and its expected gain of +15 dB sits the same 20 dB above
        // Loud's −5 dB.
        assertEquals(-5f, gains[0].suggestedGainDb, 0.1f)
        assertEquals(15f, gains[1].suggestedGainDb, 0.1f)
        assertEquals(-gains[2].peakDbfs, gains[2].suggestedGainDb, 0.001f)
        assertEquals(0.92f, gains[2].suggestedGainDb, 0.05f)
        assertNull(AudioAnalyzer.analyze(app, uri(addTrack("Unreadable"))))
    }

    @Test
    fun statsAndCardsShowTheirFigures() {
        val id = addTrack("Alpha")
        addTrack("Bravo")
        // One favourite and two plays of the same track give "1 favoris • 2 lectures"; no change
        // since the scan gives +0 and −0.
        PlayerStore(app).apply { toggleFavorite(id); recordPlay(id); recordPlay(id) }
        launchMain(2)
        click("STUDIO")
        for (text in listOf("1 favoris • 2 lectures enregistrées", "+0 nouveau(x) • −0 disparu(s) • 2 titres indexés",
                "Mix dynamiques: jamais écoutés, morceaux courts et longform 10+.",
                "Lecture enchaînée par Media3 quand les formats sont compatibles.",
                "Aucun compte, aucune télémétrie, aucune synchronisation cloud.")) {
            assertTrue(text, exists(text))
        }
    }
}
