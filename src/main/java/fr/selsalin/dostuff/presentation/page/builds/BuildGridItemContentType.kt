/*
 * Looks up items[index] and passes it to contentType; out-of-range indexes throw.
 */
package fr.selsalin.dostuff.presentation.page.builds

class BuildGridItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
