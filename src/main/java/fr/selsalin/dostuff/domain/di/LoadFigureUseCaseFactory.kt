/*
 * Gives Koin a definition that builds LoadFigureUseCase around a FigureRepository looked up in the
 * scope it is invoked from.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.FigureRepository
import fr.selsalin.dostuff.domain.usecase.figure.LoadFigureUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

public class LoadFigureUseCaseFactory : Function2<Scope, ParametersHolder, LoadFigureUseCase> {
  override fun invoke(factory: Scope, it: ParametersHolder): LoadFigureUseCase {
    // Null qualifier and parameters pick the default unqualified binding, and Koin throws if none
    // is registered.
    val repository: FigureRepository = factory.get<FigureRepository>(null, null)
    return LoadFigureUseCase(repository)
  }
}
