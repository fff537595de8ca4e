/*
 * A Koin definition for SearchEquipmentUseCase. Each call resolves EncyclopediaRepository from the
 * scope and wraps it in a new use case.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SearchEquipmentUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Factory de [SearchEquipmentUseCase]. */
class SearchEquipmentUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
    /**
     * The lookup uses the unqualified binding and forwards no parameters. Koin raises an exception
     * if the repository is not registered.
     */
    override fun invoke(scope: Scope, @Suppress("UNUSED_ANONYMOUS_PARAMETER") parametersHolder: ParametersHolder): Any =
        SearchEquipmentUseCase(scope.get<EncyclopediaRepository>(qualifier = null, parameters = null))
}
