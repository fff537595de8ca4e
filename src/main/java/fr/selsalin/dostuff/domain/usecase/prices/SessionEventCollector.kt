/*
 * Dispatches each capture event to the session handler for its subtype, and on a failure also
 * stores the error in the shared reference, which keeps the latest one after collection ends.
 */
package fr.selsalin.dostuff.domain.usecase.prices

import fr.selsalin.dostuff.domain.error.DomainError
import fr.selsalin.dostuff.domain.model.prices.CaptureEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Routes each capture event to the session. A [CaptureEvent.Failed] is also recorded in [terminal].
 */
internal class SessionEventCollector(
    private val session: RunPriceContributionUseCase.Session,
    private val terminal: Ref.ObjectRef<DomainError>,
) : FlowCollector<CaptureEvent> {
    override suspend fun emit(value: CaptureEvent) {
        when (value) {
            is CaptureEvent.Segment -> session.onSegment(value)
            is CaptureEvent.Observed -> session.onObserved(value)
            is CaptureEvent.Character -> session.onCharacterObserved(value)
            is CaptureEvent.Resolved -> session.onResolved(value)
            is CaptureEvent.Failed -> {
                // Set before the session is told, so the reference already holds the error while
                // failed runs, and a later Failed replaces it.
                terminal.element = value.error
                session.failed(value.error)
            }
        }
    }
}
