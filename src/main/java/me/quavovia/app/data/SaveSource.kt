package me.quavovia.app.data

/**
 * Where a save came from: three concrete sources plus a fallback for
 * everything else.
 */
enum class SaveSource {
    LinkedIn,
    X,
    Web;

    companion object {
        fun fromUrl(url: String): SaveSource {
            // Lowercased so matching ignores case.
            val lower = url.lowercase()
            // LinkedIn is checked first, so a URL containing both domains maps to LinkedIn.
            return when {
                "linkedin.com" in lower -> LinkedIn
                "twitter.com" in lower || "x.com" in lower -> X
                else -> Web
            }
        }
    }
}
