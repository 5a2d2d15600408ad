/*
 * Turns media-session commands into clicks on the page in MainActivity's WebView. Each command
 * first passes MediaPlayerService.shouldExecuteCommand under its own name, then runs a script that
 * tries several button selectors in order. The skip commands learn from their script's result
 * whether a button was clicked, and only then ask the service to read song metadata again, while
 * play and pause ignore the result. For the play and pause keys, onMediaButtonEvent sets the
 * service's shared isPlaying flag, session state and notification before calling these handlers.
 */
package com.velroto.online

import android.content.Intent
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.KeyEvent
import managers.BaseSessionCallback

// Callback separado para MediaSession
class PlaybackMediaSessionCallback(private val service: MediaPlayerService) : BaseSessionCallback() {

    /**
     * Clicks the button labelled "Play (k)", or else the first match among the alternate
     * selectors. With no match nothing happens and nothing is reported. It doesn't change
     * isPlaying; the callers set it.
     */
    override fun onPlay() {
        if (service.shouldExecuteCommand("PLAY")) {
            MainActivity.activity?.binding?.webView?.evaluateJavascript(
                """
                var playButton = document.querySelector('button[aria-label="Play (k)"]');
                if (playButton) { 
                    playButton.click(); 
                    console.log('Play button clicked'); 
                } else {
                    var altPlayButton = document.querySelector('button[data-testid="play-button"], .play-button, [title*="Play"]');
                    if (altPlayButton) {
                        altPlayButton.click();
                        console.log('Alternative play button clicked');
                    }
                }
                """.trimIndent(),
                null
            )
        }
    }

    /**
     * Same shape as onPlay, with pause selectors and the "PAUSE" debounce key. That key differs
     * from "PLAY", so a quick pause right after a play is not filtered.
     */
    override fun onPause() {
        if (service.shouldExecuteCommand("PAUSE")) {
            MainActivity.activity?.binding?.webView?.evaluateJavascript(
                """
                var pauseButton = document.querySelector('button[aria-label="Pause (k)"]');
                if (pauseButton) { 
                    pauseButton.click(); 
                    console.log('Pause button clicked'); 
                } else {
                    var altPauseButton = document.querySelector('button[data-testid="pause-button"], .pause-button, [title*="Pause"]');
                    if (altPauseButton) {
                        altPauseButton.click();
                        console.log('Alternative pause button clicked');
                    }
                }
                """.trimIndent(),
                null
            )
        }
    }

    /**
     * evaluateJavascript returns the function's value as JSON text, so a successful click reports
     * the string "true". handleTrackTransition runs only then; when no button matched or the command
     * was dropped, metadata is not re-read.
     */
    override fun onSkipToNext() {
        // "NEXT" differs from "PREVIOUS", so alternating skips are not debounced against each
        // other.
        if (service.shouldExecuteCommand("NEXT")) {
            Log.d("MediaPlayerService", "onSkipToNext ejecutado")

            // Without a WebView no script runs and no track transition follows, though the
            // debounce has already recorded the command.
            MainActivity.activity?.binding?.webView?.let { webView ->
                webView.evaluateJavascript(
                    """
                    (function() {
                        var nextIcon = document.querySelector('[data-testid="MediaNextIcon"]');
                        var clicked = false;
                        
                        if (nextIcon && nextIcon.parentElement) { 
                            nextIcon.parentElement.click();
                            clicked = true;
                            console.log('Next button clicked via MediaNextIcon'); 
                        } else {
                            var nextButton = document.querySelector('button[aria-label="Next"]');
                            if (nextButton) {
                                nextButton.click();
                                clicked = true;
                                console.log('Next button clicked via aria-label');
                            } else {
                                var altNextButton = document.querySelector('button[data-testid="next-button"], .next-button, [title*="Next"]');
                                if (altNextButton) {
                                    altNextButton.click();
                                    clicked = true;
                                    console.log('Alternative next button clicked');
                                }
                            }
                        }
                        
                        return clicked;
                    })();
                    """.trimIndent()
                ) { result ->
                    if (result.startsWith("true")) { // Nota: result es string "true"/"false" desde JavaScript
                        // startsWith accepts the value even with trailing text. A "false" or
                        // "null" result leaves the metadata as it is.
                        service.handleTrackTransition()
                    }
                }
            }
        }
    }

    /**
     * Mirrors onSkipToNext with previous-button selectors under the "PREVIOUS" debounce key. It
     * also calls handleTrackTransition only when the script reports a click.
     */
    override fun onSkipToPrevious() {
        if (service.shouldExecuteCommand("PREVIOUS")) {
            Log.d("MediaPlayerService", "onSkipToPrevious ejecutado")

            MainActivity.activity?.binding?.webView?.let { webView ->
                webView.evaluateJavascript(
                    """
                    (function() {
                        var prevIcon = document.querySelector('[data-testid="MediaPreviousIcon"]');
                        var clicked = false;
                        
                        if (prevIcon && prevIcon.parentElement) { 
                            prevIcon.parentElement.click();
                            clicked = true;
                            console.log('Previous button clicked via MediaPreviousIcon'); 
                        } else {
                            var prevButton = document.querySelector('button[aria-label="Previous"]');
                            if (prevButton) {
                                prevButton.click();
                                clicked = true;
                                console.log('Previous button clicked via aria-label');
                            } else {
                                var altPrevButton = document.querySelector('button[data-testid="previous-button"], .previous-button, [title*="Previous"]');
                                if (altPrevButton) {
                                    altPrevButton.click();
                                    clicked = true;
                                    console.log('Alternative previous button clicked');
                                }
                            }
                        }
                        
                        return clicked;
                    })();
                    """.trimIndent()
                ) { result ->
                    if (result.startsWith("true")) { // Nota: result es string "true"/"false" desde JavaScript
                        service.handleTrackTransition()
                    }
                }
            }
        }
    }

    // Manejar eventos de botones multimedia
    override fun onMediaButtonEvent(intent: Intent): Boolean {
        val event = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
        }

        // Returns true for the five handled key codes on ACTION_DOWN. A missing event, any other
        // action or any other key returns false.
        if (event != null && event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    // The flag and session state are set before onPause or onPlay runs, whether or
                    // not their debounce lets the page click through.
                    if (MediaPlayerService.isPlaying) {
                        MediaPlayerService.isPlaying = false
                        service.sessionManager.updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
                        onPause()
                    } else {
                        MediaPlayerService.isPlaying = true
                        service.sessionManager.updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
                        onPlay()
                    }
                    service.updateNotification()
                    return true
                }
                // Unlike the toggle, a play key while already playing changes nothing and skips
                // the notification refresh, yet still reports the key as handled.
                KeyEvent.KEYCODE_MEDIA_PLAY -> {
                    if (!MediaPlayerService.isPlaying) {
                        MediaPlayerService.isPlaying = true
                        service.sessionManager.updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
                        onPlay()
                        service.updateNotification()
                    }
                    return true
                }
                KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                    if (MediaPlayerService.isPlaying) {
                        MediaPlayerService.isPlaying = false
                        service.sessionManager.updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
                        onPause()
                        service.updateNotification()
                    }
                    return true
                }
                // Skip keys leave isPlaying and the session state unchanged.
                KeyEvent.KEYCODE_MEDIA_NEXT -> {
                    onSkipToNext()
                    return true
                }
                KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                    onSkipToPrevious()
                    return true
                }
            }
        }
        return false
    }
}
