package fr.selsalin.dostuff.data.optimize

import fr.selsalin.dostuff.domain.error.DomainError
import fr.selsalin.dostuff.domain.model.optimize.OptimizationRequest
import fr.selsalin.dostuff.domain.model.optimize.OptimizationUpdate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.ProducerScope

/**
 * Runs one submitted search and reports a failure into [channel] as
 * [OptimizationUpdate.Failed].
 *
 * The channel is closed in every branch — completion, failure, cancellation,
 * and validation rejection.
 */
internal suspend fun CpSatOptimizerRepositoryImpl.runOptimizeBody(
    request: OptimizationRequest,
    session: CpSatOptimizerRepositoryImpl.SolveSession,
    channel: ProducerScope<OptimizationUpdate>,
    trace: CpSatOptimizerRepositoryImpl.SolveTrace,
) {
    try {
        execute(request, session, channel, trace)
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so it is never reported as Failed; the finally block still
        // closes the channel.
        throw cancellation
    } catch (failure: Exception) {
        log.failure(
            context = SearchDiagnostics.line("the pipeline raised", request, trace.candidateCount),
            failure = failure,
        )
        // An unsupported damage objective is reported as a validation error,
        // anything else as an unknown error.
        val domainError = when (failure) {
            is UnsupportedDamageObjectiveException -> DomainError.Validation(
                field = "Objectif dégâts",
                reason = failure.message.orEmpty(),
            )
            else -> DomainError.Unknown(failure)
        }
        // trySend does not suspend; if the channel can no longer accept the update, the failure is
        // dropped instead of raising a second exception.
        channel.trySend(OptimizationUpdate.Failed(domainError))
    } finally {
        // Closing here ends the consumer's collection whether the search succeeded, failed or was
        // cancelled.
        channel.close()
    }
}
