/*
 * Gives Koin a factory function that builds a ListCraftJobsUseCase around a CraftRepository
 * resolved from the requesting scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.CraftRepository
import fr.selsalin.dostuff.domain.usecase.craft.ListCraftJobsUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Koin factory that builds a [ListCraftJobsUseCase] from the scope's [CraftRepository]. */
class ListCraftJobsFactory :
    Function2<Scope, ParametersHolder, ListCraftJobsUseCase> {
    /**
     * Each call constructs a fresh use case, and scope.get throws rather than returning null when
     * no CraftRepository definition can be resolved.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): ListCraftJobsUseCase =
        ListCraftJobsUseCase(scope.get<CraftRepository>())
}
