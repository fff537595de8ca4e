package fr.selsalin.dostuff.presentation.navigation

import fr.selsalin.dostuff.domain.model.build.BuildDefinition

/**
 * État de composition transitoire partagé entre bacs via les `HandoffSlot`.
 * Un bac LAISSE son build, l'autre le REPREND, puis le slot se VIDE.
 */
class BuildHandoff {
    /**
     * Holds at most one pending build per slot, in memory only.
     */
    private val pending = mutableMapOf<HandoffSlot, BuildDefinition>()

    /** Un bac dépose son build (remplace une éventuelle composition précédente du même slot). */
    fun leave(slot: HandoffSlot, build: BuildDefinition) {
        // An earlier build left in the same slot and not yet taken is lost.
        pending[slot] = build
    }

    /** Un bac REPREND le build posé (s'il y en a un), puis le slot se vide. */
    fun take(slot: HandoffSlot): BuildDefinition? = pending.remove(slot)
}
