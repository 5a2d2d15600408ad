package managers

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Glide target for the notification artwork: a loaded bitmap goes to onLoaded, a failed load
 * gives onLoaded(null).
 */
class ThumbnailTarget(
    private val onLoaded: (Bitmap?) -> Unit,
    private val manager: MetadataManager,
    private val url: String
) : CustomTarget<Bitmap>() {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        onLoaded(resource)
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        Log.e("MetadataManager", "No se pudo cargar thumbnail: $url")
        onLoaded(null)
    }

    override fun onLoadCleared(placeholder: Drawable?) {
        // The bitmap belongs to the notification now; nothing to release here
    }
}
