/*
 * Registers the app's domain use cases with Koin so that presentation code can have them injected
 * instead of building them by hand. Each entry is a factory definition built from a constructor
 * reference, so Koin creates a fresh instance on every request and fills each constructor
 * parameter from the dependency graph. No use case is shared between consumers, and the
 * registrations have no order among themselves. Every type that these constructors ask for has to
 * be defined in some module loaded next to this one.
 */
package fr.selsalin.dostuff.domain.di

import fr.selsalin.dostuff.domain.usecase.about.CheckAppUpdateUseCase
import fr.selsalin.dostuff.domain.usecase.about.DismissAppUpdateUseCase
import fr.selsalin.dostuff.domain.usecase.about.DownloadAppUpdateUseCase
import fr.selsalin.dostuff.domain.usecase.about.GetAppInfoUseCase
import fr.selsalin.dostuff.domain.usecase.about.GetMachineMemoryUseCase
import fr.selsalin.dostuff.domain.usecase.about.GetPlatformReportUseCase
import fr.selsalin.dostuff.domain.usecase.about.InstallAppUpdateUseCase
import fr.selsalin.dostuff.domain.usecase.about.ListLicenseNoticesUseCase
import fr.selsalin.dostuff.domain.usecase.about.ObserveAppUpdateUseCase
import fr.selsalin.dostuff.domain.usecase.about.ObserveMachineUsageUseCase
import fr.selsalin.dostuff.domain.usecase.analytics.RunClientHeartbeatUseCase
import fr.selsalin.dostuff.domain.usecase.asset.LoadGameAssetUseCase
import fr.selsalin.dostuff.domain.usecase.build.ComputeBuildStatsUseCase
import fr.selsalin.dostuff.domain.usecase.build.ComputeRollGapsUseCase
import fr.selsalin.dostuff.domain.usecase.builds.DeleteSavedBuildUseCase
import fr.selsalin.dostuff.domain.usecase.builds.ExportBuildToDofusBookUseCase
import fr.selsalin.dostuff.domain.usecase.builds.ObserveSavedBuildsUseCase
import fr.selsalin.dostuff.domain.usecase.builds.SaveBuildUseCase
import fr.selsalin.dostuff.domain.usecase.character.ObserveCharacterStateUseCase
import fr.selsalin.dostuff.domain.usecase.craft.ComputeCraftPlanUseCase
import fr.selsalin.dostuff.domain.usecase.craft.GetCraftResourcesUseCase
import fr.selsalin.dostuff.domain.usecase.craft.GetRecipesForItemsUseCase
import fr.selsalin.dostuff.domain.usecase.craft.ListCraftJobsUseCase
import fr.selsalin.dostuff.domain.usecase.craft.PriceCraftPlanUseCase
import fr.selsalin.dostuff.domain.usecase.craftprofit.CompareCraftsUseCase
import fr.selsalin.dostuff.domain.usecase.damage.ComputeDamageUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.GetAppearanceDetailUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.GetEquipmentDetailUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.GetEquipmentItemsUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.GetEquipmentSetUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.GetResourceDetailUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListAppearanceTypesUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListCharacteristicsUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListEffectTemplatesUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListResourceTypesUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ListSetNamesUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.LoadEncyclopediaFacetsUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.ObserveEncyclopediaAvailabilityUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SearchAppearanceUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SearchEquipmentUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SearchResourcesUseCase
import fr.selsalin.dostuff.domain.usecase.encyclopedia.SynchronizeEncyclopediaUseCase
import fr.selsalin.dostuff.domain.usecase.figure.ComposeFigureLookUseCase
import fr.selsalin.dostuff.domain.usecase.figure.ComposeItemFigureUseCase
import fr.selsalin.dostuff.domain.usecase.figure.LoadFigureCatalogUseCase
import fr.selsalin.dostuff.domain.usecase.figure.LoadFigureUseCase
import fr.selsalin.dostuff.domain.usecase.gamedata.CheckForGameDataUpdateUseCase
import fr.selsalin.dostuff.domain.usecase.gamedata.GetGameDataStatusUseCase
import fr.selsalin.dostuff.domain.usecase.itemlists.ClearItemListUseCase
import fr.selsalin.dostuff.domain.usecase.itemlists.ObserveItemListsUseCase
import fr.selsalin.dostuff.domain.usecase.itemlists.SetItemListedUseCase
import fr.selsalin.dostuff.domain.usecase.jobxp.BuildLevelingPlanUseCase
import fr.selsalin.dostuff.domain.usecase.jobxp.GetIngredientPricesUseCase
import fr.selsalin.dostuff.domain.usecase.jobxp.LoadJobXpDataUseCase
import fr.selsalin.dostuff.domain.usecase.jobxp.ObserveCatalogueUpdatesUseCase
import fr.selsalin.dostuff.domain.usecase.optimize.ExportSearchUseCase
import fr.selsalin.dostuff.domain.usecase.optimize.OptimizeBuildUseCase
import fr.selsalin.dostuff.domain.usecase.pets.LoadPetProgressionsUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.ObserveAppPreferencesUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.ResetAppPreferencesUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.SetAccentColorUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.SetCalculatorDefaultsUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.SetThemeModeUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.SetTitleBarModeUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.SetUsageStatisticsUseCase
import fr.selsalin.dostuff.domain.usecase.preferences.SetWelcomeAcknowledgedUseCase
import fr.selsalin.dostuff.domain.usecase.prices.CompareEquipmentOffersUseCase
import fr.selsalin.dostuff.domain.usecase.prices.GetItemPricesUseCase
import fr.selsalin.dostuff.domain.usecase.prices.ObserveItemPriceUseCase
import fr.selsalin.dostuff.domain.usecase.prices.ObservePriceStatusUseCase
import fr.selsalin.dostuff.domain.usecase.prices.ObserveStartupServiceUseCase
import fr.selsalin.dostuff.domain.usecase.prices.RunPriceContributionUseCase
import fr.selsalin.dostuff.domain.usecase.prices.RunPriceSyncUseCase
import fr.selsalin.dostuff.domain.usecase.prices.SetBackgroundServiceUseCase
import fr.selsalin.dostuff.domain.usecase.prices.SetGameServerUseCase
import fr.selsalin.dostuff.domain.usecase.prices.SetPriceContributionUseCase
import fr.selsalin.dostuff.domain.usecase.prices.SetPriceSyncUseCase
import fr.selsalin.dostuff.domain.usecase.prices.SynchronizePricesUseCase
import fr.selsalin.dostuff.domain.usecase.spell.ListCastableSpellsUseCase
import fr.selsalin.dostuff.domain.usecase.spell.ListItemSpellsUseCase
import fr.selsalin.dostuff.domain.usecase.spell.ListSpellGradesUseCase
import fr.selsalin.dostuff.domain.usecase.window.RestoreWindowGeometryUseCase
import fr.selsalin.dostuff.domain.usecase.window.SaveWindowGeometryUseCase
import org.koin.core.module.Module
import org.koin.core.module.dsl.factoryOf
import org.koin.dsl.module

/**
 * Top-level value holding the definitions only; nothing here starts Koin, so it takes effect only
 * once it is part of the module list given to Koin at startup.
 */
val domainModule: Module =
    module {
        // factoryOf gives a new instance on each resolution, so a use case holding mutable fields
        // never shares that state with another consumer; a component that needs shared state must
        // keep it in a dependency defined elsewhere.
        factoryOf(::RunClientHeartbeatUseCase)
        factoryOf(::SetUsageStatisticsUseCase)
        // Constructor references resolve their parameters with get() by type, so adding a
        // constructor parameter needs a matching definition elsewhere; without one, resolution
        // fails when the use case is requested, not when this module loads.
        factoryOf(::ComputeBuildStatsUseCase)
        factoryOf(::ComputeRollGapsUseCase)
        // GetItemPricesUseCase is registered among the craft entries; that placement has no
        // effect, because Koin matches on type and not on the order of declarations.
        factoryOf(::ComputeCraftPlanUseCase)
        factoryOf(::PriceCraftPlanUseCase)
        factoryOf(::GetItemPricesUseCase)
        factoryOf(::GetRecipesForItemsUseCase)
        factoryOf(::ListCraftJobsUseCase)
        factoryOf(::GetCraftResourcesUseCase)
        // The damage and spell use cases are plain factories, so each screen that injects them
        // gets its own copies.
        factoryOf(::ComputeDamageUseCase)
        factoryOf(::ListCastableSpellsUseCase)
        factoryOf(::ListItemSpellsUseCase)
        factoryOf(::ListSpellGradesUseCase)
        // The equipment search, export and optimisation use cases each get a fresh instance on
        // every injection as well.
        factoryOf(::GetEquipmentItemsUseCase)
        factoryOf(::ExportSearchUseCase)
        factoryOf(::OptimizeBuildUseCase)
        factoryOf(::GetEquipmentSetUseCase)
        // The saved build use cases are independent factories, so saving and deleting hold no
        // state in common here; anything they share has to come through their constructor
        // dependencies.
        factoryOf(::ObserveSavedBuildsUseCase)
        factoryOf(::SaveBuildUseCase)
        factoryOf(::DeleteSavedBuildUseCase)
        factoryOf(::ExportBuildToDofusBookUseCase)
        // The item list observe, set and clear entries follow the same pattern and resolve their
        // dependencies separately each time.
        factoryOf(::ObserveItemListsUseCase)
        factoryOf(::SetItemListedUseCase)
        factoryOf(::ClearItemListUseCase)
        // The preference use cases are factories too, so several setters injected into one
        // consumer are separate objects that reach the same data only through their dependencies.
        factoryOf(::ObserveAppPreferencesUseCase)
        factoryOf(::SetThemeModeUseCase)
        factoryOf(::SetAccentColorUseCase)
        factoryOf(::SetCalculatorDefaultsUseCase)
        // The game data status and update check are registered next to the preference setters;
        // their relative position does not matter.
        factoryOf(::GetGameDataStatusUseCase)
        factoryOf(::CheckForGameDataUpdateUseCase)
        factoryOf(::SetTitleBarModeUseCase)
        factoryOf(::SetWelcomeAcknowledgedUseCase)
        factoryOf(::ResetAppPreferencesUseCase)
        // The window geometry restore and save pair are separate definitions, each resolved on its
        // own.
        factoryOf(::RestoreWindowGeometryUseCase)
        factoryOf(::SaveWindowGeometryUseCase)
        // The about screen use cases each give a new object on every request.
        factoryOf(::GetAppInfoUseCase)
        factoryOf(::ListLicenseNoticesUseCase)
        factoryOf(::GetMachineMemoryUseCase)
        factoryOf(::ObserveMachineUsageUseCase)
        factoryOf(::GetPlatformReportUseCase)
        // The encyclopedia group is the largest block; each class appears once, so a second
        // definition of the same type would clash with its first.
        factoryOf(::ObserveEncyclopediaAvailabilityUseCase)
        factoryOf(::SynchronizeEncyclopediaUseCase)
        factoryOf(::SearchEquipmentUseCase)
        factoryOf(::SearchResourcesUseCase)
        factoryOf(::SearchAppearanceUseCase)
        factoryOf(::GetEquipmentDetailUseCase)
        factoryOf(::GetResourceDetailUseCase)
        factoryOf(::GetAppearanceDetailUseCase)
        factoryOf(::ListResourceTypesUseCase)
        factoryOf(::ListAppearanceTypesUseCase)
        factoryOf(::ListCharacteristicsUseCase)
        factoryOf(::ListSetNamesUseCase)
        factoryOf(::ListEffectTemplatesUseCase)
        factoryOf(::LoadEncyclopediaFacetsUseCase)
        // The asset and figure loading entries use the same constructor reference form and, like
        // the rest, have no qualifier, so each one is looked up by class type alone.
        factoryOf(::LoadGameAssetUseCase)
        factoryOf(::LoadFigureUseCase)
        factoryOf(::LoadFigureCatalogUseCase)
        factoryOf(::LoadPetProgressionsUseCase)
        // The job experience use cases and CompareCraftsUseCase are grouped here only as a
        // listing; Koin treats them as unrelated definitions.
        factoryOf(::BuildLevelingPlanUseCase)
        factoryOf(::CompareCraftsUseCase)
        factoryOf(::LoadJobXpDataUseCase)
        factoryOf(::GetIngredientPricesUseCase)
        factoryOf(::ObserveCatalogueUpdatesUseCase)
        factoryOf(::ObserveCharacterStateUseCase)
        // The figure composition entries sit apart from the other figure use cases above;
        // splitting them has no effect on resolution.
        factoryOf(::ComposeFigureLookUseCase)
        factoryOf(::ComposeItemFigureUseCase)
        // The price observe and run entries start here and go on after the app update block with
        // the price setters.
        factoryOf(::CompareEquipmentOffersUseCase)
        factoryOf(::ObserveItemPriceUseCase)
        factoryOf(::ObservePriceStatusUseCase)
        factoryOf(::ObserveStartupServiceUseCase)
        factoryOf(::RunPriceContributionUseCase)
        factoryOf(::RunPriceSyncUseCase)
        // The app update use cases observe, check, download, install and dismiss are independent
        // factories, so whatever order those steps need is kept by their callers or by shared
        // dependencies, not by this module.
        factoryOf(::ObserveAppUpdateUseCase)
        factoryOf(::CheckAppUpdateUseCase)
        factoryOf(::DownloadAppUpdateUseCase)
        factoryOf(::InstallAppUpdateUseCase)
        factoryOf(::DismissAppUpdateUseCase)
        factoryOf(::SetBackgroundServiceUseCase)
        factoryOf(::SetGameServerUseCase)
        factoryOf(::SetPriceContributionUseCase)
        factoryOf(::SetPriceSyncUseCase)
        // The last definition; a use case added later needs its own line here, or it cannot be
        // resolved through this module.
        factoryOf(::SynchronizePricesUseCase)
    }
