/*
 * Wraps a follow callback as a no-argument action that passes this item's itemId.
 */
package fr.selsalin.dostuff.designsystem.organism

private class HdvVerificationFollowAction(
    private val reading: HdvVerificationItem,
    private val onFollow: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() = onFollow(reading.itemId)
}
