/*
 * Creates a GetEquipmentDetailUseCase per invocation, backed by the EncyclopediaRepository found
 * in the given Koin scope. Several factories in this package fetch that same repository.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository
import fr.selsalin.dostuff.domain.usecase.encyclopedia.GetEquipmentDetailUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Factory de [GetEquipmentDetailUseCase]. */
class GetEquipmentDetailUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
    /**
     * The repository comes from the unqualified binding, with no parameters forwarded. Whether
     * each call gets a shared or a new repository depends on how that binding is declared.
     */
    override fun invoke(scope: Scope, @Suppress("UNUSED_ANONYMOUS_PARAMETER") parametersHolder: ParametersHolder): Any =
        GetEquipmentDetailUseCase(scope.get<EncyclopediaRepository>(qualifier = null, parameters = null))
}
