package managers

import android.content.Context
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Reads the track metadata that the page's scripts return, and caches it by title and artist.
 */
class MetadataManager(val context: Context) {

    data class SongMetadata(val title: String, val artist: String, val thumbnailUrl: String)

    val cache = HashMap<String, SongMetadata>()

    /**
     * The scripts return JSON.stringify({...}), and evaluateJavascript hands that back as a JSON
     * string literal holding the object's text. "null" or empty input gives null; malformed text
     * throws.
     */
    fun parseMetadata(result: String?): SongMetadata? {
        if (result.isNullOrEmpty() || result == "null") return null
        val value = JSONTokener(result).nextValue()
        val json = value as? JSONObject ?: JSONObject(value as String)
        return SongMetadata(
            json.optString("title"),
            json.optString("artist"),
            json.optString("thumbnailUrl")
        )
    }

    fun getCachedMetadata(title: String, artist: String): SongMetadata? = cache[key(title, artist)]

    fun cacheMetadata(title: String, artist: String, thumbnailUrl: String) {
        cache[key(title, artist)] = SongMetadata(title, artist, thumbnailUrl)
    }

    private fun key(title: String, artist: String) = "$title|$artist"
}
