/*
 * Exposes the repository's job/XP data load as an invokable use case and returns its Outcome
 * unchanged.
 */
package fr.selsalin.dostuff.domain.usecase.jobxp

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.jobxp.JobXpData
import fr.selsalin.dostuff.domain.repository.JobXpRepository

/** Loads the job/XP reference data. */
class LoadJobXpDataUseCase(private val repository: JobXpRepository) {

    suspend operator fun invoke(): Outcome<JobXpData> = repository.data()
}
