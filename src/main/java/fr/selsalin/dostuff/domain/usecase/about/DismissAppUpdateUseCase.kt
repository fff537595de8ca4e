/*
 * Wraps the repository's dismiss call as an invokable use case.
 */
package fr.selsalin.dostuff.domain.usecase.about

import fr.selsalin.dostuff.domain.repository.AppUpdateRepository

/** Dismisses the offered app update. */
class DismissAppUpdateUseCase(private val repository: AppUpdateRepository) {
    /**
     * Return type follows repository.dismiss().
     */
    suspend operator fun invoke() = repository.dismiss()
}
