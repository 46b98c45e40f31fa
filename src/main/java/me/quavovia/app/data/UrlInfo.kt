package me.quavovia.app.data

/**
 * The URL-derived fields of a [Save]:
 * { url, urlDomain, source, authorHandle, topicSlug }.
 */
data class UrlInfo(
    val url: String,
    val urlDomain: String,
    val source: SaveSource,
    val authorHandle: String?,
    val topicSlug: String?,
)
