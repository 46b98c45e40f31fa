package me.quavovia.app.ui.screens

/**
 * Maps an item index to the key of the item at that index.
 */
internal class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside items throws IndexOutOfBoundsException instead of producing a key.
        return key(items[index])
    }
}
