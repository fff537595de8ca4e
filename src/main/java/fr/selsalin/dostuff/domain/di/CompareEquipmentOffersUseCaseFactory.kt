/*
 * Builds the equipment offer comparison use case for Koin, in the shape of a Koin definition
 * lambda.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.usecase.prices.CompareEquipmentOffersUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Assemble [CompareEquipmentOffersUseCase] — aucun dépôt à injecter. */
class CompareEquipmentOffersUseCaseFactory : Function2<Scope, ParametersHolder, Any> {
    /**
     * Both arguments are ignored, and every call creates a new instance.
     */
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any =
        CompareEquipmentOffersUseCase()
}
