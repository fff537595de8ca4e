/*
 * A Koin definition that returns a new ObserveMachineUsageUseCase, built from the
 * MachineUsageRepository resolved in the supplied scope.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.MachineUsageRepository
import fr.selsalin.dostuff.domain.usecase.about.ObserveMachineUsageUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Factory de [ObserveMachineUsageUseCase]. */
class ObserveMachineUsageUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
    /**
     * The lookup takes the unqualified MachineUsageRepository binding with no parameters; if none
     * exists, Koin throws before the use case is constructed.
     */
    override fun invoke(
        scope: Scope,
        @Suppress("UNUSED_ANONYMOUS_PARAMETER") parametersHolder: ParametersHolder,
    ): Any = ObserveMachineUsageUseCase(scope.get<MachineUsageRepository>(qualifier = null, parameters = null))
}
