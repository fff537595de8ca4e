/*
 * A Koin definition for GetMachineMemoryUseCase. On each call it resolves MachineMemoryRepository
 * from the supplied scope and passes it to the use case constructor.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.MachineMemoryRepository
import fr.selsalin.dostuff.domain.usecase.about.GetMachineMemoryUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Factory de [GetMachineMemoryUseCase]. */
class GetMachineMemoryUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
    /**
     * The lookup fails with a Koin resolution error if MachineMemoryRepository has no unqualified
     * binding in this scope or its parents.
     */
    override fun invoke(scope: Scope, @Suppress("UNUSED_ANONYMOUS_PARAMETER") parametersHolder: ParametersHolder): Any =
        GetMachineMemoryUseCase(scope.get<MachineMemoryRepository>(qualifier = null, parameters = null))
}
