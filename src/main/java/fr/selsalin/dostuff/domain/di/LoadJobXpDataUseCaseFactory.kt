package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.usecase.jobxp.LoadJobXpDataUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Assemble [LoadJobXpDataUseCase] en injectant son dépôt d'XP de métier. */
class LoadJobXpDataUseCaseFactory : Function2<Scope, ParametersHolder, Any> {

    /**
     * Each call builds a new instance, and scope.get() finds the repository by the parameter's
     * declared type.
     */
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any = LoadJobXpDataUseCase(
        repository = scope.get(),
    )
}
