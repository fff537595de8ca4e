package fr.selsalin.dostuff.app

import fr.selsalin.dostuff.presentation.navigation.Destination

/** Consomme un `requestId` auprès de l'état de navigation. */
private class ConsumeRequestAction(private val state: AppNavigationState) : (Destination, Long) -> Boolean {
    /**
     * Returns whatever consumeRequest reports for this destination and requestId.
     */
    override fun invoke(destination: Destination, requestId: Long): Boolean =
        state.consumeRequest(destination, requestId)
}
