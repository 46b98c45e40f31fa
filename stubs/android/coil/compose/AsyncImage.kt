// Stand-in for Coil's coil.compose.AsyncImage (io.coil-kt:coil-compose), NOT the real library: only
// the members QuavoVia calls. It loads for real: OkHttp fetches the bytes off the composition thread,
// Skia decodes them, and decoded bitmaps stay in a small in-memory cache keyed by URL.
package coil.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import coil.request.ImageRequest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jetbrains.skia.Image as SkiaImage

private const val CACHE_SIZE = 64

private val http: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .build()

// Access order, so the least recently shown bitmap is dropped first. Guarded by itself.
private val cache = object : LinkedHashMap<String, ImageBitmap>(16, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>) = size > CACHE_SIZE
}

/**
 * Shows the image at [model] (an ImageRequest or a URL). While it loads, or if it cannot be
 * loaded, an empty Box(modifier) stands in its place, so the modifier's background shows.
 */
@Composable
fun AsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
) {
    val url = (if (model is ImageRequest) model.data else model)?.toString()?.takeIf { it.isNotBlank() }
    val bitmap by produceState<ImageBitmap?>(null, url) {
        // The state outlives a change of url: drop the previous image first.
        value = url?.let { synchronized(cache) { cache[it] } }
        if (url != null && value == null) value = withContext(Dispatchers.IO) { load(url) }
    }
    val b = bitmap
    if (b == null) Box(modifier) else Image(b, contentDescription, modifier, contentScale = contentScale)
}

/** null when the URL is not http(s), the server says no, or the bytes are no image. */
private fun load(url: String): ImageBitmap? = runCatching {
    http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
        if (!resp.isSuccessful) return null
        SkiaImage.makeFromEncoded(resp.body!!.bytes()).toComposeImageBitmap()
    }
}.getOrNull()?.also { synchronized(cache) { cache[url] = it } }
