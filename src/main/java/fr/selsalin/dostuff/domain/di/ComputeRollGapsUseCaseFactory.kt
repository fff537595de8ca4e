/*
 * Builds a new ComputeRollGapsUseCase every time it is invoked, and has the
 * Scope-and-ParametersHolder shape of a Koin definition lambda so it can be registered as one.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.usecase.build.ComputeRollGapsUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Factory de [ComputeRollGapsUseCase] — aucune dépendance injectée. */
class ComputeRollGapsUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
    /**
     * Neither the scope nor the parameters are read: the use case is built with no arguments, and
     * the result is typed only as Any.
     */
    override fun invoke(
        scope: Scope,
        @Suppress("UNUSED_ANONYMOUS_PARAMETER") parametersHolder: ParametersHolder,
    ): Any = ComputeRollGapsUseCase()
}
