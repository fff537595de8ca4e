/*
 * Names one platform capability and whether this host supports it.
 */
package fr.selsalin.dostuff.domain.model

public data class PlatformCapability(
    val name: String,
    val supported: Boolean,
)
