package me.quavovia.app.data

import android.net.Uri

object UrlParser {
    private val URL_REGEX = Regex("""https?://[^\s<>"']+""")

    /** Pull the first http(s) URL out of arbitrary text. */
    fun extractFirstUrl(text: String?): String? {
        if (text.isNullOrBlank()) return null
        return URL_REGEX.find(text)?.value?.trimEnd('.', ',', ')', ']', ';')
    }

    fun parse(url: String): UrlInfo {
        val uri = runCatching { Uri.parse(url) }.getOrNull()
        // Empty string, not null, when the URL fails to parse or has no host.
        val domain = uri?.host?.removePrefix("www.")?.lowercase().orEmpty()
        val source = SaveSource.fromUrl(url)
        val (authorHandle, topicSlug) = when (source) {
            SaveSource.LinkedIn -> parseLinkedIn(uri)
            SaveSource.X -> parseX(uri)
            SaveSource.Web -> null to null
        }
        return UrlInfo(url, domain, source, authorHandle, topicSlug)
    }

    private fun parseLinkedIn(uri: Uri?): Pair<String?, String?> {
        // linkedin.com/posts/<slug>_<topic>-activity-<id>-<tag>
        val segs = uri?.pathSegments ?: return null to null
        val i = segs.indexOf("posts")
        if (i < 0 || i + 1 >= segs.size) return null to null
        val first = segs[i + 1]

        // limit = 2 splits only at the first underscore; any later underscores stay inside the
        // topic.
        val halves = first.split("_", limit = 2)
        val slug = halves.getOrNull(0)?.stripLinkedInIdSuffix()

        // Topic: drop the trailing -activity-<digits> and any -share-* tail
        val topic = halves.getOrNull(1)
            ?.substringBeforeLast("-activity-")
            ?.substringBeforeLast("-share-")
            ?.takeIf { it.isNotBlank() }

        return slug to topic
    }

    /** Heuristic: if the slug ends with `-[a-z0-9]{6,}` AND that segment contains at least
     *  one digit, it's probably an id hash and not a human-readable tag, so it is dropped.
     *  Otherwise leave it. */
    private fun String.stripLinkedInIdSuffix(): String {
        val parts = split("-")
        if (parts.size < 2) return this
        val last = parts.last()
        // "jane-doe-3a1b2c9" becomes "jane-doe"; "jane-doe-writer" is kept because its last part
        // has no digit.
        val looksLikeHash = last.length >= 6 && last.matches(Regex("^[a-z0-9]+$")) && last.any { it.isDigit() }
        return if (looksLikeHash) parts.dropLast(1).joinToString("-") else this
    }

    private fun parseX(uri: Uri?): Pair<String?, String?> {
        val segs = uri?.pathSegments ?: return null to null
        // A blank first segment or "i" gives no handle.
        val handle = segs.getOrNull(0)?.takeIf { it.isNotBlank() && it != "i" }
        return handle to null
    }
}
