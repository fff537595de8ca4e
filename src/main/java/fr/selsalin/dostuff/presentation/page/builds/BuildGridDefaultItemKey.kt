/*
 * Maps every item to a null key, whatever the item is.
 */
package fr.selsalin.dostuff.presentation.page.builds

object BuildGridDefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
