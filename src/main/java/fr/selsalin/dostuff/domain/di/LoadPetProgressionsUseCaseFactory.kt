/*
 * Gives Koin a definition that builds LoadPetProgressionsUseCase around a PetProgressionRepository
 * looked up in the scope it is invoked from.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.PetProgressionRepository
import fr.selsalin.dostuff.domain.usecase.pets.LoadPetProgressionsUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

public class LoadPetProgressionsUseCaseFactory : Function2<Scope, ParametersHolder, LoadPetProgressionsUseCase> {
  override fun invoke(factory: Scope, it: ParametersHolder): LoadPetProgressionsUseCase {
    // Null qualifier and parameters pick the default unqualified binding, and Koin throws if none
    // is registered, so no use case gets built.
    val repository: PetProgressionRepository = factory.get<PetProgressionRepository>(null, null)
    return LoadPetProgressionsUseCase(repository)
  }
}
