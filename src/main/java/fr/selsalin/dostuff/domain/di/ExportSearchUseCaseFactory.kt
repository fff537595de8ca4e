/*
 * Creates an ExportSearchUseCase for Koin and injects the SearchExportRepository taken from the
 * scope that invokes this factory.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.SearchExportRepository
import fr.selsalin.dostuff.domain.usecase.optimize.ExportSearchUseCase
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Factory de [ExportSearchUseCase]. */
class ExportSearchUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
  override fun invoke(factory: Scope, it: ParametersHolder): Any {
    val repository = factory.get<SearchExportRepository>()
    // The result is typed Any, so the Koin caller casts it back; every invoke builds a new use
    // case.
    return ExportSearchUseCase(repository)
  }
}
