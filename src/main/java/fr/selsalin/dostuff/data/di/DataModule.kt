/*
 * Registers the data layer in a single Koin module. Shared infrastructure such as the app
 * directories, JSON file store and readers is declared first, and each domain repository interface
 * is then bound to its implementation. Every definition is a singleton, so all repositories that
 * ask for AppDirectories, JsonFileStore, DofusDatabase or DofusDbClient receive the same instance.
 * DispatcherProvider and Clock are requested here but declared in no definition of this module, so
 * the Koin application must provide them from elsewhere. Helpers built inline inside a definition
 * belong only to the repository that wraps them.
 */
package fr.selsalin.dostuff.data.di

import fr.selsalin.dostuff.data.analytics.ClientAnalyticsMetadata
import fr.selsalin.dostuff.data.analytics.ClientAnalyticsRepositoryImpl
import fr.selsalin.dostuff.data.analytics.ClientIdentityRepositoryImpl
import fr.selsalin.dostuff.data.appinfo.AppInfoRepositoryImpl
import fr.selsalin.dostuff.data.appinfo.BuildInfoReader
import fr.selsalin.dostuff.data.asset.GameAssetRepositoryImpl
import fr.selsalin.dostuff.data.builds.SavedBuildRepositoryImpl
import fr.selsalin.dostuff.data.character.CharacterStateRepositoryImpl
import fr.selsalin.dostuff.data.craft.CraftRepositoryImpl
import fr.selsalin.dostuff.data.database.DofusDatabase
import fr.selsalin.dostuff.data.database.DofusDatabaseFactory
import fr.selsalin.dostuff.data.encyclopedia.DofusDbClient
import fr.selsalin.dostuff.data.encyclopedia.EncyclopediaRepositoryImpl
import fr.selsalin.dostuff.data.encyclopedia.SpellRepositoryImpl
import fr.selsalin.dostuff.data.figure.FigureCatalogRepositoryImpl
import fr.selsalin.dostuff.data.figure.FigureRepositoryImpl
import fr.selsalin.dostuff.data.gamedata.GameDataDocumentStore
import fr.selsalin.dostuff.data.gamedata.GameDataRepositoryImpl
import fr.selsalin.dostuff.data.itemlists.ItemListsRepositoryImpl
import fr.selsalin.dostuff.data.jobxp.JobXpRepositoryImpl
import fr.selsalin.dostuff.data.license.BundledNoticeReader
import fr.selsalin.dostuff.data.license.LicenseNoticeRepositoryImpl
import fr.selsalin.dostuff.data.optimize.CpSatOptimizerRepositoryImpl
import fr.selsalin.dostuff.data.optimize.export.SearchExportRepositoryImpl
import fr.selsalin.dostuff.data.pets.PetProgressionRepositoryImpl
import fr.selsalin.dostuff.data.platform.MachineMemoryRepositoryImpl
import fr.selsalin.dostuff.data.platform.MachineUsageRepositoryImpl
import fr.selsalin.dostuff.data.platform.PlatformReportRepositoryImpl
import fr.selsalin.dostuff.data.preferences.PollingPreferencesRepositoryImpl
import fr.selsalin.dostuff.data.preferences.PreferencesRepositoryImpl
import fr.selsalin.dostuff.data.prices.ItemNameRepositoryImpl
import fr.selsalin.dostuff.data.prices.PriceCatalogRepositoryImpl
import fr.selsalin.dostuff.data.prices.PriceServiceRepositoryImpl
import fr.selsalin.dostuff.data.prices.PriceStatusRepositoryImpl
import fr.selsalin.dostuff.data.prices.StartupServiceRepositoryImpl
import fr.selsalin.dostuff.data.prices.capture.CaptureStatusFile
import fr.selsalin.dostuff.data.prices.capture.PacketCaptureRepositoryImpl
import fr.selsalin.dostuff.data.prices.capture.windows.ElevatedHelperCapture
import fr.selsalin.dostuff.data.prices.capture.windows.ShellExecuteHelperLauncher
import fr.selsalin.dostuff.data.prices.capture.windows.StartupTask
import fr.selsalin.dostuff.data.realtime.RealtimeRepositoryImpl
import fr.selsalin.dostuff.data.storage.AppDirectories
import fr.selsalin.dostuff.data.storage.JsonFileStore
import fr.selsalin.dostuff.data.update.AppUpdateRepositoryImpl
import fr.selsalin.dostuff.data.update.AppUpdateService
import fr.selsalin.dostuff.data.window.WindowGeometryRepositoryImpl
import fr.selsalin.dostuff.domain.common.Clock
import fr.selsalin.dostuff.domain.common.DispatcherProvider
import fr.selsalin.dostuff.domain.repository.AppInfoRepository
import fr.selsalin.dostuff.domain.repository.AppUpdateRepository
import fr.selsalin.dostuff.domain.repository.CharacterStateRepository
import fr.selsalin.dostuff.domain.repository.ClientAnalyticsRepository
import fr.selsalin.dostuff.domain.repository.ClientIdentityRepository
import fr.selsalin.dostuff.domain.repository.CraftRepository
import fr.selsalin.dostuff.domain.repository.EncyclopediaRepository
import fr.selsalin.dostuff.domain.repository.FigureCatalogRepository
import fr.selsalin.dostuff.domain.repository.FigureRepository
import fr.selsalin.dostuff.domain.repository.GameAssetRepository
import fr.selsalin.dostuff.domain.repository.GameDataRepository
import fr.selsalin.dostuff.domain.repository.ItemListsRepository
import fr.selsalin.dostuff.domain.repository.ItemNameRepository
import fr.selsalin.dostuff.domain.repository.JobXpRepository
import fr.selsalin.dostuff.domain.repository.LicenseNoticeRepository
import fr.selsalin.dostuff.domain.repository.MachineMemoryRepository
import fr.selsalin.dostuff.domain.repository.MachineUsageRepository
import fr.selsalin.dostuff.domain.repository.OptimizerRepository
import fr.selsalin.dostuff.domain.repository.PacketCaptureRepository
import fr.selsalin.dostuff.domain.repository.PetProgressionRepository
import fr.selsalin.dostuff.domain.repository.PlatformReportRepository
import fr.selsalin.dostuff.domain.repository.PreferencesRepository
import fr.selsalin.dostuff.domain.repository.PriceCatalogRepository
import fr.selsalin.dostuff.domain.repository.PriceServiceRepository
import fr.selsalin.dostuff.domain.repository.PriceStatusRepository
import fr.selsalin.dostuff.domain.repository.RealtimeRepository
import fr.selsalin.dostuff.domain.repository.SavedBuildRepository
import fr.selsalin.dostuff.domain.repository.SearchExportRepository
import fr.selsalin.dostuff.domain.repository.SpellRepository
import fr.selsalin.dostuff.domain.repository.StartupServiceRepository
import fr.selsalin.dostuff.domain.repository.WindowGeometryRepository

import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Koin resolves each definition lazily on its first request, so the order of declarations does not
 * matter. A dependency that cannot be resolved fails at that first request, not when the module
 * loads.
 */
val dataModule = module {
    single { AppDirectories() }
    single { JsonFileStore() }
    single { BuildInfoReader() }
    single { BundledNoticeReader() }
    // The untyped second get() is resolved from the constructor parameter's declared type, so
    // changing that parameter type changes which definition is looked up.
    single<ClientIdentityRepository> {
        ClientIdentityRepositoryImpl(get<AppDirectories>(), get())
    }
    // The PollingPreferencesRepositoryImpl is constructed here rather than registered, so the
    // metadata owns a separate instance that no other definition can obtain. It uses the same
    // shared directories and store as the other file-backed repositories.
    single<ClientAnalyticsMetadata> {
        ClientAnalyticsMetadata(
            preferences = PollingPreferencesRepositoryImpl(
                directories = get<AppDirectories>(),
                store = get<JsonFileStore>(),
                dispatchers = get<DispatcherProvider>(),
            ),
            identity = get<ClientIdentityRepository>(),
            appInfo = get<AppInfoRepository>(),
        )
    }
    // The metadata passed here is the same singleton that PriceServiceRepositoryImpl receives
    // further down, so both report the same identity and preferences data.
    single<ClientAnalyticsRepository> {
        ClientAnalyticsRepositoryImpl(
            metadata = get<ClientAnalyticsMetadata>(),
            dispatchers = get<DispatcherProvider>(),
        )
    }
    // singleOf resolves every constructor parameter by type, and bind also exposes the instance
    // under the interface. Adding a constructor parameter whose type has no definition makes the
    // first lookup fail.
    singleOf(::PreferencesRepositoryImpl) bind PreferencesRepository::class
    singleOf(::WindowGeometryRepositoryImpl) bind WindowGeometryRepository::class
    singleOf(::AppInfoRepositoryImpl) bind AppInfoRepository::class
    singleOf(::LicenseNoticeRepositoryImpl) bind LicenseNoticeRepository::class
    // The PreferencesRepository received here is the single instance bound just above, not the
    // polling one built for the analytics metadata.
    single<PlatformReportRepository> {
        PlatformReportRepositoryImpl(
            dispatchers = get<DispatcherProvider>(),
            preferences = get<PreferencesRepository>(),
            directories = get<AppDirectories>(),
        )
    }
    // The factory is kept as its own singleton because GameDataRepositoryImpl needs it alongside
    // the database it opens.
    single { DofusDatabaseFactory(get<AppDirectories>()) }
    // The database is opened only once, on first request, and registered under the return type of
    // open(). The get<DofusDatabase>() lookups below resolve only if open() is declared to return
    // exactly DofusDatabase.
    single { get<DofusDatabaseFactory>().open() }
    // configuredBaseUrl() is read once, when the client is first built. Game data and the
    // encyclopedia share this client, so a changed configuration takes effect only in a new Koin
    // application.
    single { DofusDbClient(baseUrl = DofusDbClient.configuredBaseUrl()) }
    single {
        GameDataDocumentStore(
            directories = get<AppDirectories>(),
            store = get<JsonFileStore>(),
        )
    }
    // This repository receives both the factory and the database already opened from it, so both
    // refer to the same singletons as every other consumer of DofusDatabase.
    single<GameDataRepository> {
        GameDataRepositoryImpl(
            factory = get<DofusDatabaseFactory>(),
            database = get<DofusDatabase>(),
            document = get<GameDataDocumentStore>(),
            client = get<DofusDbClient>(),
            dispatchers = get<DispatcherProvider>(),
        )
    }
    // This shares the opened database and the HTTP client with game data. The optimizer below
    // depends on this repository.
    single<EncyclopediaRepository> {
        EncyclopediaRepositoryImpl(
            database = get<DofusDatabase>(),
            client = get<DofusDbClient>(),
            dispatchers = get<DispatcherProvider>(),
        )
    }
    // Atlas d'icones du jeu.
    single<GameAssetRepository> {
        // The only injected dependency is the dispatcher provider, and no file store or database
        // is passed in.
        GameAssetRepositoryImpl(
            dispatchers = get<DispatcherProvider>(),
        )
    }
    // The only injected dependency is the dispatcher provider.
    single<FigureRepository> {
        FigureRepositoryImpl(get<DispatcherProvider>())
    }
    // Bestiaire des figures.
    single<FigureCatalogRepository> {
        FigureCatalogRepositoryImpl(get<DispatcherProvider>())
    }
    // Progression de niveau familier / dragodinde.
    single<PetProgressionRepository> {
        PetProgressionRepositoryImpl(get<DispatcherProvider>())
    }
    // Paliers d'experience de metier.
    single<JobXpRepository> {
        JobXpRepositoryImpl(get<DispatcherProvider>())
    }
    // The untyped get() is resolved from the second constructor parameter's type.
    single<SpellRepository> {
        SpellRepositoryImpl(get<DofusDatabase>(), get())
    }
    // As with spells, the second argument is resolved from the constructor parameter's declared
    // type.
    single<CraftRepository> {
        CraftRepositoryImpl(get<DofusDatabase>(), get())
    }
    // The optimizer registered below receives this same singleton as its machineMemory.
    single<MachineMemoryRepository> {
        MachineMemoryRepositoryImpl(get<DispatcherProvider>())
    }
    // Charge processeur de la machine.
    single<MachineUsageRepository> { MachineUsageRepositoryImpl() }
    // Creating the optimizer pulls in the encyclopedia, preferences and machine memory singletons,
    // together with everything they need, on first use.
    single<OptimizerRepository> {
        CpSatOptimizerRepositoryImpl(
            encyclopedia = get<EncyclopediaRepository>(),
            dispatchers = get<DispatcherProvider>(),
            preferences = get<PreferencesRepository>(),
            machineMemory = get<MachineMemoryRepository>(),
        )
    }
    // This is file-backed through the shared directories and JSON store, like saved builds and
    // item lists.
    single<SearchExportRepository> {
        SearchExportRepositoryImpl(
            directories = get<AppDirectories>(),
            store = get<JsonFileStore>(),
            dispatchers = get<DispatcherProvider>(),
        )
    }
    // Builds sauvegardes.
    single<SavedBuildRepository> {
        SavedBuildRepositoryImpl(
            directories = get<AppDirectories>(),
            store = get<JsonFileStore>(),
            dispatchers = get<DispatcherProvider>(),
        )
    }
    // Ensembles d'objets personnalisés.
    single<ItemListsRepository> {
        // Every argument is an untyped get(), so each one is resolved from its named parameter's
        // type. A constructor change is not checked against the typed lookups used elsewhere.
        ItemListsRepositoryImpl(
            directories = get(),
            store = get(),
            dispatchers = get(),
        )
    }
    // Cartes personnages.
    single<CharacterStateRepository> {
        // clock = get() resolves the Clock definition. That definition is not declared in this
        // module, so resolution fails if no other loaded module provides it.
        CharacterStateRepositoryImpl(
            directories = get(),
            store = get(),
            clock = get(),
            dispatchers = get(),
        )
    }
    // Nom des objets, resolu dans le referentiel local.
    single<ItemNameRepository> {
        // Names are resolved from the shared opened database only, with no HTTP client injected.
        ItemNameRepositoryImpl(
            database = get<DofusDatabase>(),
            dispatchers = get<DispatcherProvider>(),
        )
    }
    // The elevated helper and its ShellExecuteHelperLauncher are built inline. They exist once per
    // repository instance and cannot be requested or replaced through Koin.
    single<PacketCaptureRepository> {
        PacketCaptureRepositoryImpl(
            dispatchers = get<DispatcherProvider>(),
            helper = ElevatedHelperCapture(
                dispatchers = get<DispatcherProvider>(),
                launcher = ShellExecuteHelperLauncher(),
            ),
        )
    }
    // Like the other singleOf entries, every constructor parameter is resolved by type, and the
    // instance is also bound to PriceCatalogRepository.
    singleOf(::PriceCatalogRepositoryImpl) bind PriceCatalogRepository::class
    // This uses the shared ClientAnalyticsMetadata singleton, so it carries the same identity and
    // polling preferences as ClientAnalyticsRepositoryImpl.
    single<PriceServiceRepository> {
        PriceServiceRepositoryImpl(
            appInfo = get<AppInfoRepository>(),
            dispatchers = get<DispatcherProvider>(),
            directories = get<AppDirectories>(),
            analytics = get<ClientAnalyticsMetadata>(),
        )
    }
    // The constructor parameters are resolved by type, and the single instance is exposed as
    // PriceStatusRepository.
    singleOf(::PriceStatusRepositoryImpl) bind PriceStatusRepository::class
    // Temps reel.
    single<RealtimeRepository> {
        // configuredHost() is evaluated once, when this singleton is first created.
        RealtimeRepositoryImpl(
            preferences = get<PreferencesRepository>(),
            dispatchers = get<DispatcherProvider>(),
            host = RealtimeRepositoryImpl.configuredHost(),
        )
    }
    // Mise a jour automatique.
    single<AppUpdateRepository> {
        // AppUpdateService is created inline with an origin read once from configuredOrigin(). The
        // repository is its only holder.
        AppUpdateRepositoryImpl(
            AppUpdateService(
                appInfo = get<AppInfoRepository>(),
                directories = get<AppDirectories>(),
                dispatchers = get<DispatcherProvider>(),
                origin = AppUpdateService.configuredOrigin(),
            ),
        )
    }
    // Lancement au demarrage : tache planifiee et statut de capture.
    single<StartupServiceRepository> {
        // StartupTask and CaptureStatusFile are created inline. The status file is still backed by
        // the shared directories and JSON store, so it reads and writes through the same file
        // infrastructure as the other repositories.
        StartupServiceRepositoryImpl(
            dispatchers = get<DispatcherProvider>(),
            task = StartupTask(),
            statusFile = CaptureStatusFile(
                directories = get<AppDirectories>(),
                store = get<JsonFileStore>(),
            ),
        )
    }
}
