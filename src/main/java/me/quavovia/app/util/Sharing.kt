/*
 * Builds a plain-text share intent for a save and opens it through the system chooser.
 */
package me.quavovia.app.util

import android.content.Context
import android.content.Intent
import me.quavovia.app.data.Save

/**
 * System share sheet for a save — shares the best available title plus
 * the link.
 */
fun shareSave(context: Context, save: Save) {
    // The title falls back from translated to enriched title, then to the slug ("old-town" becomes
    // "Old town"), then a fixed name.
    val title = save.translatedTitle
        ?: save.enrichedTitle
        ?: save.topicSlug?.replace('-', ' ')?.replaceFirstChar { it.uppercase() }
        ?: "QuavoVia"
    val text = "$title\n\n${save.url}"

    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
        putExtra(Intent.EXTRA_SUBJECT, title)
    }
    // The new-task flag lets this start from a non-Activity context.
    val chooser = Intent.createChooser(send, "Teilen via …").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(chooser)
}
