package fr.selsalin.dostuff.data.prices.capture

import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.character.CharacterObservation
import fr.selsalin.dostuff.domain.repository.CharacterStateRepository

import kotlinx.coroutines.withContext

/**
 * Carries the capture log's new observations into the character registry, one at a time in file order:
 * an observation leaves the backlog only once [CharacterStateRepository.apply] has accepted it, so a
 * refused one is retried on the next call instead of being skipped.
 */
class CapturedCharacterRelay(
    private val log: CapturedCharacterLog,
    private val repository: CharacterStateRepository,
    private val dispatchers: DispatcherProvider,
) {
    /** Observations read from the log but not yet applied. */
    private var pending: List<CharacterObservation> = emptyList()

    /** Applies the log's new entries, in order, stopping at the first one the registry refuses. */
    suspend fun synchronize(): Outcome<Unit> = withContext(dispatchers.io) {
        // Reads only when the backlog is empty, because readNew moves past the lines it returns
        // and reading again would overwrite the unapplied ones.
        if (pending.isEmpty()) pending = log.readNew()

        while (pending.isNotEmpty()) {
            // A failure returns with the refused observation still at the head, so it is applied
            // first on the next call.
            when (val outcome = repository.apply(pending.first())) {
                is Outcome.Failure -> return@withContext outcome
                else -> pending = pending.drop(1)
            }
        }

        Outcome.Success(Unit)
    }
}
