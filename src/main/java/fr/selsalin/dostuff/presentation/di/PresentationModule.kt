/*
 * Registers how Koin builds each page's ViewModel and the one shared handoff object. Most
 * ViewModels are declared by constructor reference, so Koin supplies each constructor parameter by
 * its type. Two are declared with explicit lambdas that pass every argument by name. Definitions
 * are resolved only when an instance is requested, so the order of declarations does not matter.
 */
package fr.selsalin.dostuff.presentation.di

import fr.selsalin.dostuff.presentation.navigation.BuildHandoff
import fr.selsalin.dostuff.presentation.page.builds.BuildsViewModel
import fr.selsalin.dostuff.presentation.page.calculator.CalculatorViewModel
import fr.selsalin.dostuff.presentation.page.craft.CraftViewModel
import fr.selsalin.dostuff.presentation.page.craftprofit.CraftProfitViewModel
import fr.selsalin.dostuff.presentation.page.damage.DamageViewModel
import fr.selsalin.dostuff.presentation.page.encyclopedia.EncyclopediaViewModel
import fr.selsalin.dostuff.presentation.page.home.HomeViewModel
import fr.selsalin.dostuff.presentation.page.jets.JetsViewModel
import fr.selsalin.dostuff.presentation.page.jobxp.XpMetierViewModel
import fr.selsalin.dostuff.presentation.page.settings.SettingsViewModel
import fr.selsalin.dostuff.presentation.page.stuff.StuffViewModel
import fr.selsalin.dostuff.presentation.update.UpdateViewModel
import fr.selsalin.dostuff.presentation.welcome.WelcomeViewModel
import org.koin.core.module.dsl.viewModel
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module

/**
 * Koin module wiring the presentation layer: the page ViewModels and the shared
 * [BuildHandoff] singleton. Their dependencies are resolved from the other modules.
 */
val presentationModule = module {
    // Koin calls get() for each constructor parameter by type, so creating the ViewModel fails if
    // any parameter type has no definition in a loaded module.
    viewModelOf(::HomeViewModel)
    // Each get() infers the type to resolve from the named parameter it fills, so renaming or
    // removing a constructor parameter breaks compilation here rather than at runtime.
    viewModel {
        EncyclopediaViewModel(
            observeItemLists = get(),
            setItemListed = get(),
            observeAvailability = get(),
            synchronize = get(),
            searchEquipment = get(),
            searchResources = get(),
            searchAppearance = get(),
            getDetail = get(),
            getResourceDetail = get(),
            getAppearanceDetail = get(),
            listCharacteristics = get(),
            listSetNames = get(),
            listEffectTemplates = get(),
            listResourceTypes = get(),
            listAppearanceTypes = get(),
            loadFacets = get(),
            loadAsset = get(),
            loadFigureCatalog = get(),
            composeItemFigure = get(),
            loadFigure = get(),
            observeItemPrice = get(),
            clock = get(),
            compareOffers = get(),
            dispatchers = get(),
        )
    }
    // Declared with single rather than viewModel, so every component that requests it gets the
    // same instance, created on first request; CalculatorViewModel receives it as handoff.
    single { BuildHandoff() }
    // Like the encyclopedia definition, each argument is matched by name and resolved by type,
    // including the shared handoff singleton.
    viewModel {
        CalculatorViewModel(
            observeItemLists = get(),
            setItemListed = get(),
            clearItemList = get(),
            optimize = get(),
            observeAvailability = get(),
            synchronize = get(),
            listCharacteristics = get(),
            listEffectTemplates = get(),
            listSetNames = get(),
            searchEquipment = get(),
            loadFacets = get(),
            getSet = get(),
            getItems = get(),
            loadAsset = get(),
            saveBuild = get(),
            exportSearch = get(),
            computeStats = get(),
            observeMachineUsage = get(),
            handoff = get(),
            observePreferences = get(),
            loadFigureCatalog = get(),
            composeFigureLook = get(),
            loadFigure = get(),
            listCastableSpells = get(),
        )
    }
    // The remaining pages are registered by constructor reference and need no hand-written
    // argument list.
    viewModelOf(::StuffViewModel)
    viewModelOf(::DamageViewModel)
    viewModelOf(::JetsViewModel)
    viewModelOf(::BuildsViewModel)
    viewModelOf(::CraftViewModel)
    viewModelOf(::XpMetierViewModel)
    viewModelOf(::CraftProfitViewModel)
    viewModelOf(::SettingsViewModel)
    viewModelOf(::UpdateViewModel)
    viewModelOf(::WelcomeViewModel)
}
