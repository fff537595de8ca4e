/*
 * Turns a per-item content-type function into an index-based one by looking up the item in the
 * list first.
 */
package fr.selsalin.dostuff.designsystem.organism

private class HdvVerificationItemContentType(
    private val items: List<Any>,
    private val contentType: (Any) -> Any?,
) : (Int) -> Any? {
    /**
     * An index outside the list throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
