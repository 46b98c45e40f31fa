package me.quavovia.app.ui.screens

/**
 * Default content type for the episode items in [PlayerScreen]: always null.
 */
internal object NullContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null content type, whatever its value.
     */
    override fun invoke(it: Any?): Any? = null
}
