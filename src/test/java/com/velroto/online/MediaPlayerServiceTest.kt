/*
 * Robolectric tests that drive MediaPlayerService through the intents it receives and then check
 * its foreground notification, its media session state and the scripts it evaluates in the main
 * activity's WebView. Setup builds the activity first so that its WebView exists, then creates the
 * service directly. Tests play the part of the page: they invoke the last evaluateJavascript
 * callback with JSON and advance the paused main looper to run delayed polls. The static isPlaying
 * flag and the debounce record outlive each test, so setup resets both before any command is sent.
 */
package com.velroto.online

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MediaPlayerServiceTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A shadow of the paused main looper, used to run posted tasks and move virtual time forward
     * for the delayed polls.
     */
    private val mainLooper get() = shadowOf(Looper.getMainLooper())
    private lateinit var webView: WebView
    private lateinit var service: MediaPlayerService

    @Before
    fun startAppAndService() {
        // isPlaying is a static field that keeps the previous test's value, so it is reset here
        // and every play/pause assertion starts from paused.
        MediaPlayerService.isPlaying = false
        // The activity is built before the service, so the scripts the service evaluates land in
        // this WebView.
        webView = Robolectric.buildActivity(MainActivity::class.java).setup().get().binding.webView
        service = Robolectric.buildService(MediaPlayerService::class.java).create().get()
        // The debounce record is shared by the whole process: forget the previous test's command
        service.shouldExecuteCommand("setUp")
    }

    /**
     * Calls onStartCommand directly with flags 0 and startId 1 instead of startService, so the
     * command runs synchronously; the lambda adds extras before delivery.
     */
    private fun send(action: String, extras: Intent.() -> Unit = {}) {
        service.onStartCommand(Intent(app, MediaPlayerService::class.java).setAction(action).apply(extras), 0, 1)
    }

    /**
     * Builds the intent a headset key would produce: a key-down event for keyCode inside
     * ACTION_MEDIA_BUTTON.
     */
    private fun pressKey(keyCode: Int) = service.onStartCommand(
        Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, keyCode)), 0, 1
    )

    private val notification: Notification get() = shadowOf(service).lastForegroundNotification
    private val title get() = notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    private val text get() = notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    /**
     * Turns each notification button into the action string of the intent its PendingIntent
     * carries, so button order and play/pause swaps can be compared as plain lists.
     */
    private val actions get() = notification.actions.map { shadowOf(it.actionIntent).savedIntent.action }
    private val sessionState get() = service.sessionManager.mediaSession.controller.playbackState.state
    private val lastScript get() = shadowOf(webView).lastEvaluatedJavascript

    /** The page answers the last script with JSON.stringify(fields), as evaluateJavascript hands it back. */
    private fun pageAnswers(vararg fields: Pair<String, String>) =
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(JSONObject(mapOf(*fields)).toString()))

    @Test
    fun bridgeCallsReachTheServiceAsIntents() {
        // The activity registers its bridge under the JavaScript name "Android", the object the
        // page calls.
        val bridge = shadowOf(webView).getJavascriptInterface("Android") as MainActivity.JsBridge
        bridge.videoStarted("https://player.example/song.mp3")
        bridge.videoPaused()
        bridge.videoResumed()
        bridge.videoEndedConfirmed()
        bridge.updateProgress("0:10", "3:00", "10", "180")
        bridge.videoDetailsExtracted("Song", "Band", "")
        // Runs the startService calls the bridge posted, so that all six appear in the queue
        // below.
        mainLooper.idle()

        // Drains the queue of started services in order until it returns null.
        val sent = generateSequence { shadowOf(app).nextStartedService }.toList()
        // Resuming maps to the same action_play as starting, and a confirmed end becomes
        // action_next.
        assertEquals(
            listOf("action_play", "action_pause", "action_play", "action_next", "action_update_progress", "action_update_details"),
            sent.map { it.action }
        )
        assertEquals("https://player.example/song.mp3", sent[0].getStringExtra(MediaPlayerService.VIDEO_URL))
        // Progress values travel as strings, including the seconds.
        assertEquals("180", sent[4].getStringExtra("total_seconds"))

        // The details the page extracted reach the notification
        service.onStartCommand(sent[5], 0, 1)
        assertEquals("Song", title)
        assertEquals("Band", text)
    }

    @Test
    fun transportCommandsUpdateSessionNotificationAndPage() {
        // The service enters the foreground during create, before any command, with this fixed id.
        assertEquals(13943, shadowOf(service).lastForegroundNotificationId)
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(notifications.getNotificationChannel("velroto_media_channel"))
        assertTrue(service.sessionManager.mediaSession.isActive)

        send(MediaPlayerService.ACTION_PLAY)
        assertTrue(MediaPlayerService.isPlaying)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState)
        // The middle notification button shows the opposite of the current state: pause while
        // playing, play while paused.
        assertEquals(listOf("action_previous", "action_pause", "action_next"), actions)
        // Play clicks the page button that is labelled "Play (k)", and pause clicks the one
        // labelled "Pause (k)".
        assertTrue(lastScript.contains("button[aria-label=\"Play (k)\"]"))

        send(MediaPlayerService.ACTION_PAUSE)
        assertFalse(MediaPlayerService.isPlaying)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState)
        assertEquals(listOf("action_previous", "action_play", "action_next"), actions)
        assertTrue(lastScript.contains("button[aria-label=\"Pause (k)\"]"))

        send(MediaPlayerService.ACTION_PREVIOUS)
        assertTrue(lastScript.contains("MediaPreviousIcon"))
        send(MediaPlayerService.ACTION_NEXT)
        assertTrue(lastScript.contains("MediaNextIcon"))
        // A click on the page re-reads the track a second later
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        // One second of looper time later, the metadata script that asks for thumbnailUrl has been
        // evaluated.
        mainLooper.idleFor(Duration.ofSeconds(1))
        assertTrue(lastScript.contains("thumbnailUrl: thumbnailUrl"))
    }

    @Test
    fun mediaButtonsPlayPauseToggleAndRepeatsAreDropped() {
        // A headset key reaches the service through the manifest's MediaButtonReceiver
        app.sendBroadcast(
            Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.packageName)
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY))
        )
        mainLooper.idle()
        // The manifest's receiver turned the broadcast into an explicit start of the service,
        // which the test then delivers by hand.
        val forwarded = shadowOf(app).nextStartedService
        assertEquals(MediaPlayerService::class.java.name, forwarded.component?.className)
        service.onStartCommand(forwarded, 0, 1)
        assertTrue(MediaPlayerService.isPlaying)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState)
        pressKey(KeyEvent.KEYCODE_MEDIA_PAUSE)
        assertFalse(MediaPlayerService.isPlaying)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState)
        // The toggle key reaching the service plays, then pauses what plays
        pressKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(MediaPlayerService.isPlaying)
        pressKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertFalse(MediaPlayerService.isPlaying)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState)

        // Keys that the session gets: play-pause toggles, a key release is not handled
        val callback = PlaybackMediaSessionCallback(service)
        fun key(action: Int) = Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        // After the pause above, a key-down on the toggle key is consumed and switches the state
        // back to playing.
        assertTrue(callback.onMediaButtonEvent(key(KeyEvent.ACTION_DOWN)))
        assertTrue(MediaPlayerService.isPlaying)
        assertTrue(lastScript.contains("Play (k)"))
        // Key-up is reported as not handled and does not change the state.
        assertFalse(callback.onMediaButtonEvent(key(KeyEvent.ACTION_UP)))
        assertTrue(MediaPlayerService.isPlaying)

        // The same command again within 800 ms is not sent to the page
        webView.evaluateJavascript("marker", null)
        send(MediaPlayerService.ACTION_PLAY)
        assertEquals("marker", lastScript)
        // A real wait, 50 ms beyond the 800 ms window, because the looper is not what advances
        // this check.
        Thread.sleep(850)
        send(MediaPlayerService.ACTION_PLAY)
        assertTrue(lastScript.contains("Play (k)"))
    }

    @Test
    fun trackMetadataFillsNotificationAndCache() {
        send(MediaPlayerService.ACTION_PLAY)
        mainLooper.idleFor(Duration.ofSeconds(5)) // the next poll reads the page while playing
        // The first answer gives only title and artist; the service then asks the page again, this
        // time for the thumbnail.
        pageAnswers("title" to "Song A", "artist" to "Band")
        assertTrue(lastScript.contains("thumbnailUrl: thumbnailUrl"))
        // The second answer, with an empty thumbnail URL, is what writes Song A into the
        // notification.
        pageAnswers("title" to "Song A", "artist" to "Band", "thumbnailUrl" to "")
        assertEquals("Song A", title)
        assertEquals("Band", text)

        mainLooper.idleFor(Duration.ofSeconds(5))
        pageAnswers("title" to "Song B", "artist" to "Band")
        pageAnswers("title" to "Song B", "artist" to "Band", "thumbnailUrl" to "")
        assertEquals("Song B", title)

        // Back to a cached song: no second read of the page
        mainLooper.idleFor(Duration.ofSeconds(5))
        // Keeps the poll script instance so that assertSame below shows that no follow-up script
        // was sent.
        val poll = lastScript
        pageAnswers("title" to "Song A", "artist" to "Band")
        // Song A was read before, so its cached details fill the notification without a second
        // query to the page.
        assertSame(poll, lastScript)
        assertEquals("Song A", title)
    }

    @Test
    fun malformedMetadataSlowsThePoll() {
        send(MediaPlayerService.ACTION_PLAY)
        mainLooper.idleFor(Duration.ofSeconds(5))
        val firstPoll = shadowOf(webView).lastEvaluatedJavascriptCallback
        // One unparsable answer still leaves the next poll at 5 s.
        firstPoll.onReceiveValue("not json")

        mainLooper.idleFor(Duration.ofSeconds(5))
        val secondPoll = shadowOf(webView).lastEvaluatedJavascriptCallback
        assertNotSame(firstPoll, secondPoll)
        // After a second bad answer, the 5 s mark passes with no poll, and one arrives by 10 s, so
        // the interval has grown.
        secondPoll.onReceiveValue("{broken")
        mainLooper.idleFor(Duration.ofSeconds(5))
        assertSame(secondPoll, shadowOf(webView).lastEvaluatedJavascriptCallback)
        mainLooper.idleFor(Duration.ofSeconds(5))
        assertNotSame(secondPoll, shadowOf(webView).lastEvaluatedJavascriptCallback)
    }

    @Test
    fun progressUpdatesNeedNewTextOrThreeSeconds() {
        // Sends one progress update and reports whether the service logged it, clearing the log so
        // each call sees only its own output.
        fun progressUpdated(current: String, seconds: String): Boolean {
            send(MediaPlayerService.ACTION_UPDATE_PROGRESS) {
                putExtra("current_time", current)
                putExtra("total_time", "3:00")
                putExtra("current_seconds", seconds)
                putExtra("total_seconds", "180")
            }
            return ShadowLog.getLogsForTag("MediaPlayerService").any { it.msg == "Progress updated: $current/3:00" }
                .also { ShadowLog.clear() }
        }
        // Trace: the first text always logs; "0:10" again at 12 s (2 s later) does not; at 13 s (3
        // s later) it does; "0:11" at 13.5 s logs because the text changed, and the fractional
        // seconds parse.
        assertTrue(progressUpdated("0:10", "10"))
        assertFalse(progressUpdated("0:10", "12"))
        assertTrue(progressUpdated("0:10", "13"))
        assertTrue(progressUpdated("0:11", "13.5"))
    }

    @Test
    fun artworkFromThePageReachesTheNotification() {
        // An 8×8 PNG encoded in memory, served as the cover.
        val png = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
        // Port 0 lets the system pick a free port, read back below to build the URLs.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/cover.png") { exchange ->
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        server.createContext("/missing.png") { exchange ->
            exchange.sendResponseHeaders(404, -1)
            exchange.close()
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        fun details(url: String) = send(MediaPlayerService.ACTION_UPDATE_DETAILS) {
            putExtra(MediaPlayerService.VIDEO_TITLE, "Song")
            putExtra(MediaPlayerService.THUMBNAIL_URL, url)
        }
        // The download completes outside the looper, so this loop alternates idling posted results
        // with 25 ms real sleeps, giving up after 200 rounds (about 5 s).
        fun waitFor(done: () -> Boolean) {
            repeat(200) {
                mainLooper.idle()
                if (done()) return
                Thread.sleep(25)
            }
        }
        try {
            // No artwork is cached before the first details arrive.
            assertNull(service.currentThumbnail)
            details("$base/cover.png")
            waitFor { service.currentThumbnail != null }
            val artwork = service.currentThumbnail
            assertNotNull(artwork)
            assertNotNull(notification.getLargeIcon())

            ShadowLog.clear()
            details("$base/missing.png")
            // Waits for the error log of the failed 404 load, not for a change in the artwork.
            waitFor { ShadowLog.getLogsForTag("MediaPlayerService").any { it.msg == "Error cargando thumbnail" } }
            // A failed load keeps the previous bitmap instance and the notification's large icon.
            assertSame(artwork, service.currentThumbnail)
            assertNotNull(notification.getLargeIcon())
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            server.stop(0)
        }
    }
}
