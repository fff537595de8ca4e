/*
 * Makes Int.plus callable as a two-argument function object, so invoke(2, 3) returns 5, wrapping
 * on Int overflow.
 */
package fr.selsalin.dostuff.presentation.page.encyclopedia

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

private class IconAssetsPlusReference : FunctionReferenceImpl(2, Int::class.javaPrimitiveType!!, "plus", "plus(I)I", 0), Function2<Int, Int, Int> {
    override fun invoke(p1: Int, p2: Int): Int {
        return p1 + p2
    }
}
