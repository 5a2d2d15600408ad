package managers

import android.support.v4.media.session.MediaSessionCompat

/**
 * Base of the app's media session callbacks.
 */
abstract class BaseSessionCallback : MediaSessionCompat.Callback()
