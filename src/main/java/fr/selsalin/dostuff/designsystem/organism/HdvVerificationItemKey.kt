/*
 * Adapts a per-item key function to take an index, applying it to the item at that position.
 */
package fr.selsalin.dostuff.designsystem.organism

private class HdvVerificationItemKey(
    private val items: List<Any>,
    private val key: (Any) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
