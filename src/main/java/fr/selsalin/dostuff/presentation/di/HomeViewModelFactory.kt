/*
 * Creates a HomeViewModel in the shape Koin expects for a definition, ignoring both the scope and
 * the parameters because the view model takes no arguments.
 */
package fr.selsalin.dostuff.presentation.di

import androidx.lifecycle.ViewModel
import fr.selsalin.dostuff.presentation.page.home.HomeViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class HomeViewModelFactory : (Scope, ParametersHolder) -> ViewModel {
    override fun invoke(scope: Scope, params: ParametersHolder): ViewModel = HomeViewModel()
}
