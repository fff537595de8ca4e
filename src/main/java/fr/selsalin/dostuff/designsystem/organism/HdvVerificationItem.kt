/*
 * Pairs an item id and name with a reason string and optional raw icon bytes.
 */
package fr.selsalin.dostuff.designsystem.organism

data class HdvVerificationItem(
    val itemId: Int,
    val name: String,
    val icon: ByteArray?,
    val reason: String,
)
