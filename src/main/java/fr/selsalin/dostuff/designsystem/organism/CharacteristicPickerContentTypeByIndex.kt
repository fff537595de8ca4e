/*
 * Turns an item-to-content-type function into a lookup by index into the given items.
 */
package fr.selsalin.dostuff.designsystem.organism

class CharacteristicPickerContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
