/*
 * Runs a foreground service that mirrors playback of the page shown in MainActivity's WebView into
 * a media session and a persistent notification. Intents to onStartCommand and media-button key
 * events set the shared isPlaying flag and the session state, then pass the actual page click to
 * PlaybackMediaSessionCallback, which drives the page through JavaScript. A main-thread Runnable
 * polls the page every few seconds for title and artist. On a change it takes metadata from
 * MetadataManager's cache, or runs a fuller page query whose JSON result goes to
 * onSongMetadataFetched. State changes end in updateNotification, which re-posts the foreground
 * notification under the one id every startForeground call here uses, and onCreate must run
 * initializeManagers before anything reads the lateinit managers.
 */
package com.velroto.online

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.KeyEvent
import com.bumptech.glide.Glide
import kotlin.math.abs
import managers.MediaNotificationHelper
import managers.MetadataManager
import managers.PlaybackSessionManager
import managers.ThumbnailTarget

/**
 * onBind returns null, so the service can't be bound. Callers reach it only through
 * started-service intents carrying the action and extra keys below, and the callback reaches it
 * through the internal members.
 */
@Suppress("UNUSED")
class MediaPlayerService : Service() {

    /**
     * Companion members belong to the class, not to an instance, so isPlaying and the debounce
     * record are shared by every instance and are read directly by PlaybackMediaSessionCallback.
     */
    companion object {
        private const val TAG = "MediaPlayerService"
        const val ACTION_PLAY = "action_play"
        const val ACTION_PAUSE = "action_pause"
        const val ACTION_NEXT = "action_next"
        const val ACTION_PREVIOUS = "action_previous"
        const val ACTION_SHUFFLE = "action_shuffle"
        const val ACTION_REPEAT = "action_repeat"
        /**
         * Progress intents carry their own extras, "current_time", "total_time", "current_seconds"
         * and "total_seconds", which handleProgressUpdate reads, not the keys below.
         */
        const val ACTION_UPDATE_PROGRESS = "action_update_progress"
        const val ACTION_UPDATE_DETAILS = "action_update_details"

        /**
         * Extra keys read by onStartCommand: VIDEO_URL with ACTION_PLAY, and the other three with
         * ACTION_UPDATE_DETAILS.
         */
        const val VIDEO_URL = "video_url"
        const val VIDEO_TITLE = "video_title"
        const val ARTIST = "artist"
        const val THUMBNAIL_URL = "thumbnail_url"

        /**
         * Written by onStartCommand, handleMediaButtonIntent and the callback. While it is false,
         * the metadata poller skips its page query but keeps rescheduling itself.
         */
        var isPlaying = false
        /**
         * Name and time of the last command that shouldExecuteCommand accepted. A dropped
         * duplicate doesn't move the timestamp.
         */
        private var lastCommand = ""
        private var lastCommandTime = 0L
        /**
         * Window in milliseconds within which a repeat of the same command name is dropped.
         */
        private const val COMMAND_DEBOUNCE_MS = 800
    }

    /**
     * Internal so the callback can set the playback state and read the session. It is assigned in
     * initializeManagers, and reading it before then throws UninitializedPropertyAccessException.
     */
    internal lateinit var sessionManager: PlaybackSessionManager
    private lateinit var notificationHelper: MediaNotificationHelper
    private lateinit var metadataManager: MetadataManager

    /**
     * Latest bitmap delivered by loadThumbnail. It is null until one loads, and
     * handleTrackTransition resets it so that onSongMetadataFetched reloads the art even when the
     * URL hasn't changed.
     */
    var currentThumbnail: Bitmap? = null
    /**
     * Main-looper handler. The poller, the thumbnail loads and the delayed metadata fetches all
     * run on the UI thread, where WebView calls have to be made.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var videoUrl: String? = null
    private var videoTitle: String? = null
    private var artist: String? = null
    private var thumbnailUrl: String? = null
    /**
     * Position in seconds and its text forms as last accepted by handleProgressUpdate; they are
     * kept so that small changes can be filtered out.
     */
    private var currentProgress = 0f
    private var totalDuration = 100f
    private var currentTimeText = "0:00"
    private var totalTimeText = "0:00"

    // Callback para MediaSession - maneja todos los controles
    private val mediaSessionCallback = PlaybackMediaSessionCallback(this)

    // Task para verificar cambios de canción automáticamente
    private val metadataChecker = object : Runnable {
        // Title and artist seen on the previous poll. A change in either, with a non-empty title,
        // counts as a new song.
        var lastTitle: String? = null
        var lastArtist: String? = null
        // Only exceptions raise this count, so an empty page result is not an error. Once it
        // reaches MAX_CONSECUTIVE_ERRORS the Runnable stops reposting itself, and only onCreate
        // ever posts it.
        var consecutiveErrors = 0
        val MAX_CONSECUTIVE_ERRORS = 5

        override fun run() {
            // The query is skipped while paused or when there is no activity, but the reschedule
            // at the end still runs.
            if (isPlaying && MainActivity.activity != null) {
                try {
                    val webView = MainActivity.activity?.binding?.webView

                    // evaluateJavascript is asynchronous. The lambda runs later with the script's
                    // return value as JSON text, so its exceptions land in the inner catch, not
                    // the outer one, and the reschedule below runs before the result arrives.
                    webView?.evaluateJavascript(
                        """
                (function() {
                    var currentTitle = '';
                    var titleElement = document.querySelector('.ytmusic-player-bar.title, .title.ytmusic-player-bar');
                    if (titleElement) {
                        currentTitle = titleElement.textContent.trim();
                    }
                    
                    var currentArtist = '';
                    var artistElement = document.querySelector('.ytmusic-player-bar.byline, .byline.ytmusic-player-bar');
                    if (artistElement) {
                        currentArtist = artistElement.textContent.trim();
                    }
                    
                    return JSON.stringify({
                        title: currentTitle,
                        artist: currentArtist
                    });
                })();
                """.trimIndent()
                    ) { result ->
                        try {
                            // A null parse result leaves both values as "", which fails the
                            // non-empty title check, so the change branch is skipped.
                            val metadata = metadataManager.parseMetadata(result)
                            val currentTitle = metadata?.title ?: ""
                            val currentArtist = metadata?.artist ?: ""

                            // Example: with lastTitle "A" and lastArtist "X", a poll returning
                            // "A"/"Y" counts as a change. A poll returning ""/"Y" does not, and
                            // lastArtist stays "X".
                            if (currentTitle.isNotEmpty() &&
                                (currentTitle != lastTitle || currentArtist != lastArtist)) {

                                Log.d(TAG, "Cambio automático de canción detectado")
                                lastTitle = currentTitle
                                lastArtist = currentArtist
                                consecutiveErrors = 0

                                // Verificar caché primero
                                val cachedMetadata = metadataManager.getCachedMetadata(
                                    currentTitle,
                                    currentArtist
                                )

                                // A cache hit sets the fields and the notification here without a
                                // second page query. A miss runs fetchCurrentSongMetadata, whose
                                // result goes to onSongMetadataFetched.
                                if (cachedMetadata != null) {
                                    val cachedThumbnail = cachedMetadata.thumbnailUrl
                                    Log.d(TAG, "Usando metadatos en caché para canción detectada")

                                    videoTitle = cachedMetadata.title
                                    artist = cachedMetadata.artist

                                    // An empty cached URL keeps the previous thumbnailUrl and
                                    // bitmap.
                                    if (cachedThumbnail.isNotEmpty()) {
                                        thumbnailUrl = cachedThumbnail
                                        loadThumbnail(cachedThumbnail)
                                    }

                                    updateNotification()
                                } else {
                                    // Si no hay caché, obtener metadatos
                                    fetchCurrentSongMetadata()
                                }
                            }

                            // Resetear contador de errores en operación exitosa
                            if (metadata != null && metadata.title.isNotEmpty()) {
                                consecutiveErrors = 0
                            }

                        } catch (e: Exception) {
                            consecutiveErrors++
                            Log.e(TAG, "Error en metadataChecker ($consecutiveErrors/$MAX_CONSECUTIVE_ERRORS): ${e.message}")
                        }
                    }
                } catch (e: Exception) {
                    consecutiveErrors++
                    Log.e(TAG, "Error crítico en metadataChecker: ${e.message}")
                }
            }

            // Solo continuar si no hemos excedido errores
            if (consecutiveErrors < MAX_CONSECUTIVE_ERRORS) {
                // Example: after one error the next poll comes in 10 s instead of 5 s, and a
                // successful non-empty read resets the count, so the interval goes back to 5 s.
                // Because results arrive asynchronously, a count changed in the callback sets the
                // delay of the tick after this one.
                val interval = if (consecutiveErrors > 0) 10000L else 5000L // Aumentar intervalo si hay errores
                // Reposting this same Runnable keeps a single polling chain alive, and onDestroy
                // removes it by the same reference.
                handler.postDelayed(this, interval)
            } else {
                Log.w(TAG, "Metadatos checker detenido por exceso de errores")
            }
        }
    }

    /**
     * Takes the JSON text from fetchCurrentSongMetadata's script. A non-empty title or artist is
     * taken as-is even when it hasn't changed, which sets hasChanges and caches again. Only when
     * both are empty and the thumbnail needs no reload does it fall back to the cache keyed by the
     * fields already held. A null parse result or any exception leaves all fields as they were.
     */
    private fun onSongMetadataFetched(metadata: String) {
        try {
            val metadataObj = metadataManager.parseMetadata(metadata) ?: return
            val currentTitle = metadataObj.title
            val currentArtist = metadataObj.artist
            val currentThumbnailUrl = metadataObj.thumbnailUrl

            var hasChanges = false

            // Actualizar título
            if (currentTitle.isNotEmpty()) {
                videoTitle = currentTitle
                hasChanges = true
                Log.d(TAG, "Updated title: $currentTitle")
            }

            // Actualizar artista
            if (currentArtist.isNotEmpty()) {
                artist = currentArtist
                hasChanges = true
                Log.d(TAG, "Updated artist: $currentArtist")
            }

            // Actualizar miniatura - FORZAR carga nueva
            if (currentThumbnailUrl.isNotEmpty() && (thumbnailUrl != currentThumbnailUrl || currentThumbnail == null)) {
                thumbnailUrl = currentThumbnailUrl
                loadThumbnail(currentThumbnailUrl)
                hasChanges = true
                Log.d(TAG, "Updated thumbnail URL")
            }

            if (hasChanges) {
                // Siempre guardar en caché cuando hay cambios
                if (videoTitle != null && artist != null) {
                    metadataManager.cacheMetadata(videoTitle!!, artist!!, thumbnailUrl ?: "")
                }
                updateNotification()
            } else {
                // Fallback a caché
                val cachedData = metadataManager.getCachedMetadata(videoTitle ?: "", artist ?: "")
                cachedData?.let {
                    val cachedThumbnail = it.thumbnailUrl
                    videoTitle = it.title
                    artist = it.artist
                    if (cachedThumbnail.isNotEmpty()) {
                        thumbnailUrl = cachedThumbnail
                        loadThumbnail(cachedThumbnail)
                    }
                    updateNotification()
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error processing song metadata", e)
        }
    }

    /**
     * Returning null makes this a started-only service: binding clients get no interface.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Promotes the service to the foreground right away with a basic notification, which
     * updateNotification later replaces with the full one. If setting up the managers or promoting
     * throws, the basic path is tried once more and the metadata poller is not started.
     */
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate iniciado")

        try {
            initializeManagers()

            // Both branches call startForeground with the same id and a basic notification and
            // differ only in what they log.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForegroundServiceImmediate()
            } else {
                startForegroundService()
            }

            handler.post(metadataChecker)
            Log.d(TAG, "onCreate completado exitosamente")
        } catch (e: Exception) {
            Log.e(TAG, "Error en onCreate: ${e.message}", e)
            try {
                startForegroundServiceBasic()
            } catch (fallbackError: Exception) {
                Log.e(TAG, "Error en fallback: ${fallbackError.message}", fallbackError)
            }
        }
    }

    /**
     * Every path returns START_STICKY, so the system may recreate the service after killing it and
     * then call this with a null intent, which runs only the foreground check.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        Log.d(TAG, "onStartCommand - Action: ${intent?.action}")

        // Manejar servicio foreground en Android 14+
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Runs before any action so the service is in the foreground even when it was
                // started only for a media button.
                ensureForegroundService()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error asegurando servicio foreground: ${e.message}")
        }

        // Manejar eventos de botones multimedia primero
        if ("android.intent.action.MEDIA_BUTTON" == intent?.action) {
            handleMediaButtonIntent(intent)
            return START_STICKY
        }

        val action = intent?.action
        if (intent != null && action != null) {
            when (action) {
                ACTION_PLAY -> {
                    // The flag and session state are set here first. The page click in onPlay
                    // still has to pass shouldExecuteCommand.
                    videoUrl = intent.getStringExtra(VIDEO_URL)
                    isPlaying = true
                    sessionManager.updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
                    mediaSessionCallback.onPlay()
                }
                ACTION_PAUSE -> {
                    isPlaying = false
                    sessionManager.updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
                    mediaSessionCallback.onPause()
                }
                ACTION_NEXT -> {
                    mediaSessionCallback.onSkipToNext()
                }
                ACTION_PREVIOUS -> {
                    mediaSessionCallback.onSkipToPrevious()
                }
                ACTION_UPDATE_PROGRESS -> {
                    handleProgressUpdate(intent)
                }
                ACTION_UPDATE_DETAILS -> {
                    // Missing extras fall back to placeholders. An empty thumbnail URL skips the
                    // load and keeps the previous bitmap.
                    videoTitle = intent.getStringExtra(VIDEO_TITLE) ?: "Now Playing"
                    artist = intent.getStringExtra(ARTIST) ?: "Artist"
                    thumbnailUrl = intent.getStringExtra(THUMBNAIL_URL) ?: ""
                    if (thumbnailUrl!!.isNotEmpty()) loadThumbnail(thumbnailUrl!!)
                }
                else -> {
                    Log.w(TAG, "Acción no reconocida: $action")
                }
            }

            // Reached for every non-null action, including unrecognised ones.
            updateNotification()
        }
        return START_STICKY
    }

    /**
     * Checks foreground status by looking for the service's notification id among the app's active
     * notifications. It promotes again with a basic notification when that id is absent or the
     * lookup throws. If that promotion fails, it falls back to startForegroundServiceBasic, which
     * catches its own errors.
     */
    private fun ensureForegroundService() {
        try {
            val helper = notificationHelper
            val isForeground = try {
                val activeNotifications = helper.notificationManager.activeNotifications
                val ourNotificationId = 13943
                activeNotifications.any { it.id == ourNotificationId }
            } catch (e: Exception) {
                Log.e("MediaNotification", "Error verificando notificación activa: ${e.message}")
                false
            }

            if (!isForeground) {
                Log.d(TAG, "Forzando modo foreground para Android 14+")
                startForeground(13943, notificationHelper.buildBasicNotification())
                Log.d(TAG, "Servicio foreground asegurado")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error asegurando servicio foreground: ${e.message}")
            try {
                startForegroundServiceBasic()
            } catch (fallbackError: Exception) {
                Log.e(TAG, "Error en fallback de ensureForegroundService: ${fallbackError.message}")
            }
        }
    }

    // Obtener metadatos de la canción actual desde el WebView
    private fun fetchCurrentSongMetadata() {
        try {
            val activity = MainActivity.activity
            val webView = activity?.binding?.webView

            // Returns without querying when MainActivity has no activity or binding. No retry is
            // scheduled here, although handleTrackTransition calls this twice.
            if (activity == null || webView == null) {
                Log.w(TAG, "Activity o WebView no disponibles para fetchCurrentSongMetadata")
                return
            }

            // Tries a primary selector for each field, then a list of alternates in order. Only
            // while the title or the artist is still empty does it consult navigator.mediaSession
            // metadata, and from there it takes artwork only if no image selector matched. The
            // script returns a JSON string even after an internal error, so onSongMetadataFetched
            // always gets text to parse.
            webView.evaluateJavascript(
                """
            (function() {
                var title = '';
                var artist = '';
                var thumbnailUrl = '';
                
                try {
                    // Selectores para el título
                    var titleElement = document.querySelector('.ytmusic-player-bar.title');
                    if (!titleElement || !titleElement.textContent) {
                        var altTitleSelectors = [
                            '.ytp-title-text',
                            '.title.ytmusic-player-bar',
                            '.song-title',
                            'div[slot="title"]',
                            '.content-info-wrapper .title'
                        ];
                        for (var i = 0; i < altTitleSelectors.length; i++) {
                            var altElement = document.querySelector(altTitleSelectors[i]);
                            if (altElement && altElement.textContent) {
                                titleElement = altElement;
                                break;
                            }
                        }
                    }
                    if (titleElement) {
                        title = titleElement.textContent.trim();
                    }
                    
                    // Selectores para el artista
                    var artistElement = document.querySelector('.ytmusic-player-bar.byline');
                    if (!artistElement || !artistElement.textContent) {
                        var altArtistSelectors = [
                            '.byline.ytmusic-player-bar',
                            '.artist-name',
                            'div[slot="subtitle"]',
                            '.content-info-wrapper .subtitle'
                        ];
                        for (var j = 0; j < altArtistSelectors.length; j++) {
                            var altArtistElement = document.querySelector(altArtistSelectors[j]);
                            if (altArtistElement && altArtistElement.textContent) {
                                artistElement = altArtistElement;
                                break;
                            }
                        }
                    }
                    if (artistElement) {
                        artist = artistElement.textContent.trim();
                    }
                    
                    // Selectores para la miniatura
                    var imgElement = document.querySelector('img.ytmusic-player-bar');
                    if (!imgElement || !imgElement.src) {
                        var altImgSelectors = [
                            '.thumbnail img',
                            '.ytmusic-player-bar img',
                            '.song-image',
                            'ytmusic-player-bar img'
                        ];
                        for (var k = 0; k < altImgSelectors.length; k++) {
                            var altImgElement = document.querySelector(altImgSelectors[k]);
                            if (altImgElement && altImgElement.src) {
                                imgElement = altImgElement;
                                break;
                            }
                        }
                    }
                    if (imgElement && imgElement.src) {
                        thumbnailUrl = imgElement.src;
                    }
                    
                    // Última opción: MediaSession API
                    if ((!title || !artist) && window.navigator && window.navigator.mediaSession) {
                        var mediaSession = window.navigator.mediaSession;
                        if (mediaSession.metadata) {
                            if (!title && mediaSession.metadata.title) {
                                title = mediaSession.metadata.title;
                            }
                            if (!artist && mediaSession.metadata.artist) {
                                artist = mediaSession.metadata.artist;
                            }
                            if (!thumbnailUrl && mediaSession.metadata.artwork && mediaSession.metadata.artwork.length > 0) {
                                thumbnailUrl = mediaSession.metadata.artwork[0].src;
                            }
                        }
                    }
                    
                    console.log('Metadatos encontrados:', { title, artist, thumbnailUrl });
                } catch(e) {
                    console.error('Error obteniendo metadatos: ', e);
                }
                
                return JSON.stringify({
                    title: title,
                    artist: artist,
                    thumbnailUrl: thumbnailUrl
                });
            })();
            """.trimIndent()
            ) { result -> onSongMetadataFetched(result) }

        } catch (e: Exception) {
            Log.e(TAG, "Error crítico en fetchCurrentSongMetadata: ${e.message}", e)
        }
    }
    /**
     * Reads the KeyEvent from EXTRA_KEY_EVENT with the typed getter on API 33 and later, and with
     * the deprecated one before that. Key codes not listed fall through the when with no effect.
     */
    private fun handleMediaButtonIntent(intent: Intent) {
        val event = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
        }

        // Only ACTION_DOWN is acted on, so one press triggers one command rather than two. Play
        // and pause change state only when isPlaying differs from the requested state; the
        // toggle key goes to the session callback, which toggles.
        if (event != null && event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> mediaSessionCallback.onMediaButtonEvent(intent)
                KeyEvent.KEYCODE_MEDIA_PLAY -> {
                    if (!isPlaying) {
                        isPlaying = true
                        sessionManager.updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
                        mediaSessionCallback.onPlay()
                        updateNotification()
                    }
                }
                KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                    if (isPlaying) {
                        isPlaying = false
                        sessionManager.updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
                        mediaSessionCallback.onPause()
                        updateNotification()
                    }
                }
                // Next and previous set no flag here. The track refresh happens only if the
                // callback's click succeeds.
                KeyEvent.KEYCODE_MEDIA_NEXT -> {
                    mediaSessionCallback.onSkipToNext()
                }
                KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                    mediaSessionCallback.onSkipToPrevious()
                }
            }
        }
    }

    /**
     * Reads the times as strings and parses the seconds to Float, using 0 when an extra is missing
     * or can't be parsed. Example: holding 10.0 s at "0:10", an incoming 12.0 s at "0:10" is a 2 s
     * difference with the same text, so nothing changes. An incoming 13.0 s, or the text "0:11",
     * triggers an update.
     */
    private fun handleProgressUpdate(intent: Intent) {
        val newCurrentTimeText = intent.getStringExtra("current_time") ?: "0:00"
        val newTotalTimeText = intent.getStringExtra("total_time") ?: "0:00"
        val currentSeconds = intent.getStringExtra("current_seconds")?.toFloatOrNull() ?: 0f
        val totalSeconds = intent.getStringExtra("total_seconds")?.toFloatOrNull() ?: 0f

        Log.d(TAG, "Progress data: $newCurrentTimeText/$newTotalTimeText (${currentSeconds}/${totalSeconds} seconds)")

        // SOLO actualizar si realmente cambió
        val timeChanged = newCurrentTimeText != currentTimeText || newTotalTimeText != totalTimeText
        // A jump of three seconds or more counts even when the text is unchanged, as after a seek.
        val progressChanged = abs(currentSeconds - currentProgress) >= 3f

        if (timeChanged || progressChanged) {
            currentTimeText = newCurrentTimeText
            totalTimeText = newTotalTimeText
            currentProgress = currentSeconds
            totalDuration = totalSeconds

            Log.d(TAG, "Progress updated: $currentTimeText/$totalTimeText")
            updateNotification() // Solo actualizar si hay cambios
        } else {
            Log.d(TAG, "Progress not updated - no significant change")
        }
    }
    /**
     * Called by the callback after a successful skip. Clearing the bitmap forces
     * onSongMetadataFetched to reload the art even for an identical URL. The two fetches, 1 s and
     * 3 s later on the main handler, give the page two chances to show the new track.
     */
    internal fun handleTrackTransition() {
        // Limpiar thumbnail actual para forzar recarga
        currentThumbnail = null

        // Primero intentar obtener metadatos rápidamente
        handler.postDelayed({ fetchCurrentSongMetadata() }, 1000)

        // Luego volver a verificar
        handler.postDelayed({ fetchCurrentSongMetadata() }, 3000)
    }

    /**
     * Order matters: the session manager is built with mediaSessionCallback, and creating the
     * channel needs notificationHelper's manager. Any failure is logged and rethrown so that
     * onCreate takes its fallback path.
     */
    private fun initializeManagers() {
        Log.d(TAG, "Inicializando managers...")
        try {
            metadataManager = MetadataManager(applicationContext)
            sessionManager = PlaybackSessionManager(this, mediaSessionCallback)
            sessionManager.initialize()
            notificationHelper = MediaNotificationHelper(this)
            // Low importance keeps the channel silent, and public lockscreen visibility shows the
            // controls on a locked screen.
            val channel = NotificationChannel(
                "velroto_media_channel",
                "Media Playback",
                NotificationManager.IMPORTANCE_LOW
            )
            channel.description = "Media playback controls"
            channel.setShowBadge(false)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationHelper.notificationManager.createNotificationChannel(channel)
            Log.d("MediaNotification", "Canal de notificación creado")
            Log.d(TAG, "Managers inicializados exitosamente")
        } catch (e: Exception) {
            Log.e(TAG, "Error inicializando managers: ${e.message}", e)
            throw e
        }
    }

    /**
     * Rethrows so that onCreate's catch runs the basic fallback.
     */
    private fun startForegroundService() {
        try {
            startForeground(
                13943,
                notificationHelper.buildBasicNotification()
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error en startForegroundService: ${e.message}", e)
            throw e
        }
    }

    private fun startForegroundServiceImmediate() {
        try {
            Log.d(TAG, "Iniciando servicio foreground inmediato para Android 14+")
            startForeground(
                13943,
                notificationHelper.buildBasicNotification()
            )
            Log.d(TAG, "Servicio foreground iniciado inmediatamente")
        } catch (e: Exception) {
            Log.e(TAG, "Error iniciando servicio inmediato: ${e.message}", e)
            throw e
        }
    }

    /**
     * Last resort: unlike the other two starters it logs and swallows failures, so callers inside
     * catch blocks can't throw again.
     */
    private fun startForegroundServiceBasic() {
        try {
            Log.w(TAG, "Usando servicio foreground básico como fallback")
            startForeground(13943, notificationHelper.buildBasicNotification())
        } catch (e: Exception) {
            Log.e(TAG, "Error crítico iniciando servicio básico: ${e.message}", e)
        }
    }

    /**
     * Posts to the main thread. An empty or non-http URL calls onLoaded(null), which only logs.
     * Any other URL goes to Glide as a bitmap request with a 5000 ms timeout, handed to
     * ThumbnailTarget together with onLoaded. A non-null bitmap becomes currentThumbnail and
     * refreshes the notification.
     */
    private fun loadThumbnail(thumbnailUrl: String) {
        handler.post {
            val manager = metadataManager
            val onLoaded: (Bitmap?) -> Unit = { bitmap ->
                if (bitmap != null) {
                    currentThumbnail = bitmap
                    Log.d(TAG, "Thumbnail cargada correctamente")
                    updateNotification()
                } else {
                    Log.e(TAG, "Error cargando thumbnail")
                }
            }
            try {
                // startsWith("http") accepts both http and https URLs and rejects any other
                // scheme.
                if (thumbnailUrl.isEmpty() || !thumbnailUrl.startsWith("http")) {
                    Log.e("MetadataManager", "URL de thumbnail inválida: $thumbnailUrl")
                    onLoaded(null)
                    return@post
                }
                Log.d("MetadataManager", "Cargando thumbnail: $thumbnailUrl")
                Glide.with(manager.context)
                    .asBitmap()
                    .load(thumbnailUrl)
                    .timeout(5000)
                    .into(ThumbnailTarget(onLoaded, manager, thumbnailUrl))
            } catch (e: Exception) {
                Log.e("MetadataManager", "Error en loadThumbnail: ${e.message}", e)
                onLoaded(null)
            }
        }
    }

    /**
     * Does nothing when the session is inactive, as after onDestroy, or when reading its state
     * throws. Placeholders stand in for a null title or artist. Calling startForeground again with
     * the same id replaces the shown notification and keeps the service in the foreground.
     */
    internal fun updateNotification() {
        try {
            val manager = sessionManager
            val isSessionActive = try {
                manager.mediaSession.isActive
            } catch (e: Exception) {
                false
            }

            if (!isSessionActive) {
                Log.w(TAG, "MediaSession no está activa, ignorando actualización")
                return
            }

            val safeTitle = videoTitle ?: "Now Playing"
            val safeArtist = artist ?: "Unknown Artist"

            val notification = notificationHelper.buildNotification(
                safeTitle,
                safeArtist,
                currentThumbnail,
                isPlaying,
                sessionManager.mediaSession.sessionToken,
                this
            )

            startForeground(13943, notification)
            Log.d(TAG, "Notificación actualizada correctamente")

        } catch (e: Exception) {
            Log.e(TAG, "Error actualizando notificación: ${e.message}", e)
        }
    }

    /**
     * Deactivates and releases the media session, stops the polling chain and empties the metadata
     * cache. A failure while releasing the session is logged and the rest of the cleanup still
     * runs.
     */
    override fun onDestroy() {
        super.onDestroy()

        val manager = sessionManager
        try {
            val mediaSession = manager.mediaSession
            mediaSession.isActive = false

            @Suppress("DEPRECATION")
            mediaSession.release()

            Log.d("MediaSession", "MediaSession liberada")
        } catch (e: Exception) {
            Log.e("MediaSession", "Error liberando MediaSession: ${e.message}")
        }

        handler.removeCallbacks(metadataChecker)

        // Limpiar caché
        metadataManager.cache.clear()

        Log.d("MetadataManager", "Caché limpiado completamente")
    }

    /**
     * Debounces the callback's commands. Example with 800 ms: PLAY accepted at 1000, PLAY at 1500
     * dropped (500 < 800), PLAY at 1900 accepted (900). A PAUSE at 1500 would be accepted, since
     * only an identical name is filtered. A dropped call leaves lastCommandTime unchanged, so the
     * window counts from the last accepted command.
     */
    internal fun shouldExecuteCommand(command: String): Boolean {
        val currentTime = System.currentTimeMillis()
        if (lastCommand == command && (currentTime - lastCommandTime) < COMMAND_DEBOUNCE_MS) {
            Log.d(TAG, "Ignoring duplicate command: $command")
            return false
        }
        lastCommand = command
        lastCommandTime = currentTime
        return true
    }
}
