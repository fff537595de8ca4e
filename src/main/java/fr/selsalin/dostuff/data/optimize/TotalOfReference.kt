/*
 * Adapts a CpSatAssembly's totalOf into a plain (Int) -> IntVar function, forwarding each stat to
 * it.
 */
package fr.selsalin.dostuff.data.optimize

import com.google.ortools.sat.IntVar

private class TotalOfReference(private val receiver: CpSatAssembly) : (Int) -> IntVar {
    override fun invoke(stat: Int): IntVar = receiver.totalOf(stat)
}
