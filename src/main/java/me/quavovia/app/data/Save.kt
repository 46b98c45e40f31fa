package me.quavovia.app.data

/**
 * A single article the user has shared into Quavovia.
 */
data class Save(
    val id: String,
    val url: String,
    val source: SaveSource,
    val savedAtMillis: Long,
    val authorHandle: String? = null,
    val topicSlug: String? = null,
    val urlDomain: String,

    // Enrichment fields. Null until enrichment has filled them in.
    val enrichedTitle: String? = null,
    val enrichedDescription: String? = null,
    val enrichedImage: String? = null,
    val enrichedAuthor: String? = null,
    val enrichedSite: String? = null,
    val enrichedAtMillis: Long? = null,

    // Translation: localised title + description, the language translated
    // for and the detected source language.
    val translatedTitle: String? = null,
    val translatedDescription: String? = null,
    val translationLang: String? = null,
    val sourceLang: String? = null,

    // Episode this save belongs to, if any.
    val episodeId: String? = null,

    // Optional free-text override set by the user.
    val manualOverride: String? = null,

    // True while background enrichment is in flight.
    val pending: Boolean = false,
)
