package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.jobxp.JobXpData

/**
 * Job experience data, loaded as a single bundle rather than piecemeal.
 */
interface JobXpRepository {
    /** The leveling curves plus every craft-XP input in one call. */
    suspend fun data(): Outcome<JobXpData>
}
