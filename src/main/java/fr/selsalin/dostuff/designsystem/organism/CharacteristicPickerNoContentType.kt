/*
 * Content-type function that returns null for every item it receives.
 */
package fr.selsalin.dostuff.designsystem.organism

object CharacteristicPickerNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
