package me.quavovia.app.ui.screens

/**
 * Maps an item index to the content type of the item at that index.
 */
internal class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws, and the returned type may be null.
        return contentType(items[index])
    }
}
