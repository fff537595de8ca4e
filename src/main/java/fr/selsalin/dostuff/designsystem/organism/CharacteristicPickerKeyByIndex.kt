/*
 * Maps a list index to the key computed for the item at that index.
 */
package fr.selsalin.dostuff.designsystem.organism

class CharacteristicPickerKeyByIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
