/*
 * Gives Koin a definition that builds LoadFigureCatalogUseCase around a FigureCatalogRepository
 * looked up in the scope it is invoked from.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.FigureCatalogRepository
import fr.selsalin.dostuff.domain.usecase.figure.LoadFigureCatalogUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

public class LoadFigureCatalogUseCaseFactory : Function2<Scope, ParametersHolder, LoadFigureCatalogUseCase> {
  override fun invoke(factory: Scope, it: ParametersHolder): LoadFigureCatalogUseCase {
    // Null qualifier and parameters pick the default unqualified binding, and Koin throws if none
    // is registered, so no use case gets built.
    val repository: FigureCatalogRepository = factory.get<FigureCatalogRepository>(null, null)
    return LoadFigureCatalogUseCase(repository)
  }
}
