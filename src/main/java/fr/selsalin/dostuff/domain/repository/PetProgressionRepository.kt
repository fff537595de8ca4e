/*
 * Declares one suspending call that returns the pet progressions inside an Outcome.
 */
package fr.selsalin.dostuff.domain.repository

import fr.selsalin.dostuff.domain.common.Outcome
import fr.selsalin.dostuff.domain.model.build.PetProgressions

interface PetProgressionRepository {
    suspend fun progressions(): Outcome<PetProgressions>
}
