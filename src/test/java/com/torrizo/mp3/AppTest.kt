/*
 * Base class for Robolectric tests that drive the real app. The @Before hook sets up the
 * environment and starts PlaybackService, and the @After hook closes activities and stops the
 * service. The helpers in between add media, launch screens, wait and act on the UI through
 * Compose semantics. Tests call addTrack, and seedDecoder where decoding matters, before launch or
 * launchMain, because launchMain waits until the library count shows every added track. Every
 * action helper idles the main looper afterwards, so recomposition has settled before the next
 * assertion.
 */
package com.torrizo.mp3

import android.Manifest
import android.content.ComponentName
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import kotlinx.coroutines.awaitCancellation
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * Does the host's part for the tests, as a phone would: grants the audio permission, inserts
 * MediaStore rows whose files are WAV tones, creates PlaybackService and hands its binder to the
 * MediaController's bindService, and reads and clicks Compose's semantics tree (a small stand-in
 * for ui-test-junit4, which is not served here).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealTimeShadowAudioTrack::class], qualifiers = "w400dp-h2400dp")
@OptIn(ExperimentalComposeUiApi::class, InternalComposeUiApi::class)
abstract class AppTest {
    protected val app get() = RuntimeEnvironment.getApplication()
    protected lateinit var serviceController: ServiceController<PlaybackService>
    protected val service: PlaybackService get() = serviceController.get()
    /**
     * Reads PlaybackService's private exoPlayer field by reflection, so renaming that field breaks
     * every test that uses player.
     */
    protected val player: Player
        get() = PlaybackService::class.java.getDeclaredField("exoPlayer").apply { isAccessible = true }.get(service) as Player
    /**
     * Every Compose root view created during the test, collected by the callback set in host and
     * searched by nodes().
     */
    private val roots = mutableListOf<ViewRootForTest>()
    private val activities = mutableListOf<ActivityController<*>>()

    /**
     * Suspends each infinite animation forever instead of running it, so idle() can finish.
     */
    private object HoldInfiniteAnimations : InfiniteAnimationPolicy {
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
    }

    @Before
    fun host() {
        // Animations off, as in a phone's developer settings, and endless ones (the splash's zoom, a
        // popup's position polling) held: Robolectric runs every frame they ask for within idle().
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // Every window's recomposer gets the policy above.
        WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer(HoldInfiniteAnimations) }
        // Set before any activity launches, so no root view is missed.
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // Grants READ_MEDIA_AUDIO as if the user had accepted the prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        // The service exists before any activity does, so MediaController can bind as soon as
        // MainActivity asks.
        startService()
    }

    @After
    fun stopAll() {
        closeActivities()
        // The service is destroyed here unless it called stopSelf; the final idle then runs the
        // work that teardown queued.
        if (!service.let { shadowOf(it).isStoppedBySelf }) serviceController.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        // The callback is static, so clearing it stops it from keeping this test instance
        // reachable.
        ViewRootForTest.onViewCreatedCallback = null
    }

    /** Closes the app's screens as the system would, e.g. before a restart. */
    protected fun closeActivities() {
        // Closes the newest screens first, skipping any already destroyed, through pause, stop and
        // destroy as the lifecycle requires; the one-second idle lets work queued by teardown run.
        activities.asReversed().filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        idle(1000)
    }

    /** Creates PlaybackService and binds it for MediaController, as the system would. */
    protected fun startService() {
        // create() runs onCreate only; no start command reaches the service until
        // deliverServiceIntents.
        serviceController = Robolectric.buildService(PlaybackService::class.java).create()
        // This is the intent MediaController binds with; Robolectric returns this service's binder
        // for it instead of resolving a real service.
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService::class.java.name)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, PlaybackService::class.java), service.onBind(intent))
    }

    /** Delivers the intents that the app started PlaybackService with. */
    protected fun deliverServiceIntents() {
        // Takes each started-service intent in order and runs onStartCommand with it, returning
        // once the queue is empty.
        while (true) serviceController.withIntent(shadowOf(app).nextStartedService ?: return).startCommand(0, 0)
    }

    /** A music row of MediaStore whose file is a WAV tone; returns its id. */
    protected fun addTrack(title: String, artist: String = "Artiste", album: String = "Album", folder: String = "Music/",
                           seconds: Double = 3.0, durationMs: Long = (seconds * 1000).toLong(), amplitude: Double = 0.5): Long {
        val values = ContentValues().apply {
            put(MediaStore.Audio.Media.TITLE, title)
            put(MediaStore.Audio.Media.ARTIST, artist)
            put(MediaStore.Audio.Media.ALBUM, album)
            // durationMs defaults to seconds × 1000, e.g. 3.0 gives 3000, but a test can give
            // MediaStore a duration that differs from the file's real length.
            put(MediaStore.Audio.Media.DURATION, durationMs)
            put(MediaStore.Audio.Media.IS_MUSIC, 1)
            put(MediaStore.Audio.Media.DISPLAY_NAME, "$title.wav")
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav")
            put(MediaStore.Audio.Media.RELATIVE_PATH, folder)
        }
        // insert returns the row's content uri, and writing to that uri stores the file that
        // Robolectric later serves for it.
        val uri = app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)!!
        app.contentResolver.openOutputStream(uri)!!.use { it.write(Wav.bytes(seconds, amplitude)) }
        // The id is the last path segment of the inserted uri.
        return ContentUris.parseId(uri)
    }

    /** What a phone's decoder gives for [uri]: 16-bit PCM, one second at each amplitude. */
    protected fun seedDecoder(uri: Uri, vararg amplitudes: Double) {
        // Registers a pass-through decoder for audio/raw that copies each input buffer to the
        // output unchanged, with 4096-byte buffers on each side.
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
        // Strips the 44-byte header from each WAV and joins the PCM, e.g. amplitudes 0.1 and 0.8
        // give one second of each, back to back.
        val pcm = amplitudes.map { Wav.bytes(1.0, it).let { wav -> wav.copyOfRange(44, wav.size) } }.reduce(ByteArray::plus)
        // The extractor reports one mono 8000 Hz audio/raw track for this uri, so PcmDecoder picks
        // it and the decoder registered above passes it through.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, uri), MediaFormat.createAudioFormat("audio/raw", 8000, 1), pcm)
    }

    /**
     * setup() runs create through resume; the controller is kept so that closeActivities can end
     * the screen later.
     */
    protected fun <T : android.app.Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().also { activities += it; idle() }.get()

    /** MainActivity with its controller connected and [count] tracks scanned. */
    protected fun launchMain(count: Int): MainActivity {
        val activity = launch(MainActivity::class.java)
        // Requires the MediaController connection and the exact library count text.
        waitFor("controller and scan") { activity.controller != null && exists("$count titres • offline") }
        return activity
    }

    /** Plays [title] from the Library tab and waits until the mini player shows it. */
    protected fun play(title: String) {
        click("LIBRARY")
        click(title)
        // Matches a node whose labels are exactly the title followed by Artiste, and also requires
        // the player to be playing.
        waitFor("$title in the mini player") { player.isPlaying && nodes().any { it.labels() == listOf(title, "Artiste") } }
    }

    /**
     * Runs the main looper's queued tasks while advancing its clock by ms, 200 by default.
     */
    protected fun idle(ms: Long = 200) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Advances the clock 10 ms at a time and gives ExoPlayer's own threads real time. */
    protected fun waitFor(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
        // The deadline uses wall-clock time, because ExoPlayer's threads run in real time while
        // the looper's clock is simulated.
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            // The error lists every label on screen, to show what appeared instead.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; on screen: ${labels()}")
            // Each round advances the looper 10 ms and then sleeps 2 ms of real time, so a 10 s
            // timeout allows at most about 5000 rounds, up to 50 s of looper time.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(2)
        }
    }

    /** Lays out first what recomposition added: the window is not drawn here, as the screen is not real. */
    private fun nodes(): List<SemanticsNode> = roots.filter { it.view.isAttachedToWindow }
        .onEach { it.measureAndLayoutForTest() }
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    /**
     * A node's labels are its text pieces, then its content descriptions, then its editable text;
     * merged semantics give a button the text of its children.
     */
    private fun SemanticsNode.labels(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    protected fun labels(): List<String> = nodes().flatMap { it.labels() }
    /**
     * Matches a whole label exactly, not a substring.
     */
    protected fun exists(label: String) = label in labels()

    /** The last node showing every one of [label]: the one drawn on top. */
    private fun node(vararg label: String): SemanticsNode = nodes().lastOrNull { it.labels().containsAll(label.toList()) }
        ?: throw AssertionError("no node '${label.toList()}'; on screen: ${labels()}")

    /**
     * Looks up the accessibility action stored under key and invokes it through run, failing with
     * the node's labels if it has none, then idles so the UI can update.
     */
    private fun <T : Function<Boolean>> act(node: SemanticsNode, key: SemanticsPropertyKey<AccessibilityAction<T>>, run: (T) -> Unit) {
        run(node.config.getOrNull(key)?.action ?: throw AssertionError("'${node.labels()}' has no $key"))
        idle()
    }

    /**
     * Several labels select a node that shows all of them, e.g. click(title, "Artiste") picks the
     * mini player row.
     */
    protected fun click(vararg label: String) = act(node(*label), SemanticsActions.OnClick) { it() }
    /**
     * Calls the node's SetText action, which replaces the field's text the way typing would.
     */
    protected fun typeInto(label: String, text: String) = act(node(label), SemanticsActions.SetText) { it(AnnotatedString(text)) }

    /**
     * False both when the node is unselected and when it has no Selected state.
     */
    protected fun isSelected(label: String) = node(label).config.getOrNull(SemanticsProperties.Selected) == true

    /** Clicks the [fromEnd]th clickable without a label, counted from the last one on screen. */
    protected fun clickUnlabeled(fromEnd: Int) = act(nodes().filter { SemanticsActions.OnClick in it.config && it.labels().isEmpty() }
        .asReversed()[fromEnd], SemanticsActions.OnClick) { it() }

    /** The [index]th slider on screen set to [value]. */
    protected fun slide(index: Int, value: Float) =
        act(nodes().filter { SemanticsActions.SetProgress in it.config }[index], SemanticsActions.SetProgress) { it(value) }

    /** The [index]th switch on screen toggled. */
    protected fun toggle(index: Int) =
        act(nodes().filter { SemanticsProperties.ToggleableState in it.config }[index], SemanticsActions.OnClick) { it() }
}
