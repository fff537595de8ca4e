/*
 * Gives Koin a definition that builds LoadGameAssetUseCase around a GameAssetRepository looked up
 * in the scope it is invoked from.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.repository.GameAssetRepository
import fr.selsalin.dostuff.domain.usecase.asset.LoadGameAssetUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

public class LoadGameAssetUseCaseFactory : Function2<Scope, ParametersHolder, LoadGameAssetUseCase> {
  override fun invoke(factory: Scope, it: ParametersHolder): LoadGameAssetUseCase {
    // Null qualifier and parameters pick the default unqualified binding, and Koin throws if none
    // is registered.
    val repository: GameAssetRepository = factory.get<GameAssetRepository>(null, null)
    return LoadGameAssetUseCase(repository)
  }
}
