/*
 * Builds two kinds of notification for the media service: a fixed one without actions, and a track
 * one with previous, play or pause, and next buttons. Each button is a PendingIntent that starts
 * MediaPlayerService with an action string, and the MediaStyle is tied to the session token so
 * system media controls show the same session. Tapping either kind opens MainActivity.
 */
package managers

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationCompat
import com.velroto.online.MainActivity
import com.velroto.online.MediaPlayerService

/**
 * Builds the media notification of MediaPlayerService. The channel is created by the service.
 */
class MediaNotificationHelper(private val service: Service) {

    companion object {
        /**
         * Every notification built here is posted on this channel id, so it must equal the id of
         * the channel the service creates; from Android 8 a notification on an unknown channel is
         * not shown.
         */
        private const val CHANNEL_ID = "velroto_media_channel"
    }

    val notificationManager: NotificationManager =
        service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Uses a generic title, text and play icon and marks itself ongoing, with no buttons or
     * session.
     */
    fun buildBasicNotification(): Notification =
        NotificationCompat.Builder(service, CHANNEL_ID)
            .setContentTitle("Velroto")
            .setContentText("Media playback")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentIntent(openAppIntent())
            .setOngoing(true)
            .build()

    /**
     * The service parameter shadows the property: the button intents use the parameter, while
     * openAppIntent uses the property.
     */
    fun buildNotification(
        title: String,
        artist: String,
        thumbnail: Bitmap?,
        isPlaying: Boolean,
        sessionToken: MediaSessionCompat.Token,
        service: Service
    ): Notification {
        // Play and Pause share request code 1, but their intents differ by action, so each still
        // gets its own PendingIntent.
        val playPause = if (isPlaying) {
            NotificationCompat.Action(android.R.drawable.ic_media_pause, "Pause",
                actionIntent(service, MediaPlayerService.ACTION_PAUSE, 1))
        } else {
            NotificationCompat.Action(android.R.drawable.ic_media_play, "Play",
                actionIntent(service, MediaPlayerService.ACTION_PLAY, 1))
        }
        // setOnlyAlertOnce keeps rebuilds for each state change from alerting again, and the
        // notification is marked ongoing only while playing. The compact view indices 0, 1, 2
        // follow the order of addAction: previous, play or pause, next; adding or reordering
        // actions shifts them.
        return NotificationCompat.Builder(service, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(artist)
            .setLargeIcon(thumbnail)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentIntent(openAppIntent())
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setOngoing(isPlaying)
            .addAction(android.R.drawable.ic_media_previous, "Previous",
                actionIntent(service, MediaPlayerService.ACTION_PREVIOUS, 0))
            .addAction(playPause)
            .addAction(android.R.drawable.ic_media_next, "Next",
                actionIntent(service, MediaPlayerService.ACTION_NEXT, 2))
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(sessionToken)
                    .setShowActionsInCompactView(0, 1, 2)
            )
            .build()
    }

    /**
     * FLAG_IMMUTABLE marks the intent as fixed, which Android 12 and later require every
     * PendingIntent to state; FLAG_UPDATE_CURRENT refreshes an existing PendingIntent that has the
     * same action and request code.
     */
    private fun actionIntent(service: Service, action: String, requestCode: Int): PendingIntent =
        PendingIntent.getService(
            service,
            requestCode,
            Intent(service, MediaPlayerService::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /**
     * Request code 0 and a plain intent give the same PendingIntent on every call, so each rebuilt
     * notification reuses it.
     */
    private fun openAppIntent(): PendingIntent =
        PendingIntent.getActivity(
            service,
            0,
            Intent(service, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
}
