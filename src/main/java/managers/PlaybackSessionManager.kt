/*
 * Creates the media session, attaches the given callback and publishes playback states that
 * advertise play, pause, toggle, next and previous, so controllers and media buttons reach the
 * callback. initialize must run first: mediaSession is lateinit, and updatePlaybackState before it
 * throws UninitializedPropertyAccessException.
 */
package managers

import android.app.Service
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

/**
 * Owns the service's media session: the callback gets the transport controls and media buttons.
 */
class PlaybackSessionManager(
    private val service: Service,
    private val callback: MediaSessionCompat.Callback
) {
    lateinit var mediaSession: MediaSessionCompat

    fun initialize() {
        mediaSession = MediaSessionCompat(service, "VelrotoMediaSession").apply {
            setCallback(callback)
            isActive = true
        }
        // Gives controllers a paused state as soon as the session exists.
        updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
        Log.d("MediaSession", "MediaSession inicializada")
    }

    fun updatePlaybackState(state: Int) {
        // Only the state changes between calls; the action set, the unknown position and speed 1
        // stay fixed.
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                )
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build()
        )
    }
}
