// Stand-in for Coil's coil.request.ImageRequest (io.coil-kt:coil), NOT the real library: only the
// members QuavoVia calls. Loading and display are in coil/compose/AsyncImage.kt.
package coil.request

import android.content.Context

class ImageRequest private constructor(internal val data: Any?) {

    class Builder(context: Context) {
        private var data: Any? = null

        /** The image's URL (any value whose toString() is one). */
        fun data(data: Any?): Builder = apply { this.data = data }

        /** No effect: the stand-in shows the image without fading it in. */
        fun crossfade(enable: Boolean): Builder = this

        fun build(): ImageRequest = ImageRequest(data)
    }
}
