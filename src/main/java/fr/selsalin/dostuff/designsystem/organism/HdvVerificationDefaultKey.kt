/*
 * Supplies a function object that ignores its argument and always returns null.
 */
package fr.selsalin.dostuff.designsystem.organism

private object HdvVerificationDefaultKey : (Any) -> Nothing? {
    override fun invoke(it: Any): Nothing? = null
}
