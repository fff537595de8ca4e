/*
 * Converts between the stored preferences DTO and the domain AppPreferences. Reading is forgiving:
 * enum names are matched without regard to case, and unknown names, out-of-range numbers or absent
 * values fall back to defaults. The calculator fallbacks come from AppPreferences.default, while
 * top-level flags use fixed literals. Writing stores each enum by its name and copies numbers and
 * flags as they are, and toEntry matches those names back on the next read.
 */
package fr.selsalin.dostuff.data.preferences.mapper

import fr.selsalin.dostuff.data.preferences.dto.AppPreferencesDto
import fr.selsalin.dostuff.domain.model.AccentColor
import fr.selsalin.dostuff.domain.model.AppPreferences
import fr.selsalin.dostuff.domain.model.CalculatorDefaults
import fr.selsalin.dostuff.domain.model.ThemeMode
import fr.selsalin.dostuff.domain.model.TitleBarMode
import fr.selsalin.dostuff.domain.model.optimize.AllocationMode
import fr.selsalin.dostuff.domain.model.optimize.ForgePolicy
import fr.selsalin.dostuff.domain.model.optimize.ForgeTieBreak
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveStrategy
import fr.selsalin.dostuff.domain.model.optimize.ObjectiveWeighting
import fr.selsalin.dostuff.domain.model.prices.GameServer

/**
 * Holds no mutable state, so both conversions are pure functions of their argument and can be
 * called from any thread.
 */
internal object AppPreferencesMapper {

    /**
     * Allocation modes a stored preference may hold; any other stored mode reverts to the default.
     */
    private val OFFERED_ALLOCATIONS = setOf(AllocationMode.OPTIMIZED)

    /**
     * Builds the calculator settings first and then the outer preferences, with each field
     * resolved on its own so one bad field never discards the others. For example, a stored
     * allocationMode of "optimized" resolves to OPTIMIZED and is kept because it is in
     * OFFERED_ALLOCATIONS. A name that resolves to any other AllocationMode is replaced by
     * defaults.allocationMode, even though it is a valid enum entry.
     */
    fun toDomain(dto: AppPreferencesDto): AppPreferences {
        // Every calculator field falls back to this default bundle, so a file written before a
        // field existed still yields complete settings.
        val defaults = AppPreferences.default.calculator
        val weighting = dto.objectiveWeighting.orEmpty()
            .toEntry(ObjectiveWeighting.entries, defaults.objectiveWeighting)
        // Null booleans take the matching default. Numbers pass through orDefault against the
        // ranges declared on CalculatorDefaults, so a stored minimumActionPoints that is null or
        // outside actionPointRange becomes defaults.minimumActionPoints.
        val calculator = CalculatorDefaults(
            objectiveWeighting = weighting,
            strategy = dto.strategy.orEmpty().toEntry(ObjectiveStrategy.entries, defaults.strategy),
            allocationMode = dto.allocationMode.orEmpty()
                .toEntry(AllocationMode.entries, defaults.allocationMode)
                .takeIf { it in OFFERED_ALLOCATIONS }
                ?: defaults.allocationMode,
            assumeExternalSatisfied = dto.assumeExternalSatisfied ?: defaults.assumeExternalSatisfied,
            minimumActionPoints = dto.minimumActionPoints.orDefault(
                CalculatorDefaults.actionPointRange,
                defaults.minimumActionPoints,
            ),
            minimumMovementPoints = dto.minimumMovementPoints.orDefault(
                CalculatorDefaults.movementPointRange,
                defaults.minimumMovementPoints,
            ),
            allowSubstitutes = dto.allowSubstitutes ?: defaults.allowSubstitutes,
            forge = ForgePolicy(
                isEnabled = dto.forgeEnabled ?: defaults.forge.isEnabled,
                // The stored tie-break is not read; MOST_STATISTICS is always used.
                tieBreak = ForgeTieBreak.MOST_STATISTICS,
                weighting = dto.forgeWeighting.orEmpty()
                    .toEntry(ObjectiveWeighting.entries, defaults.forge.weighting),
                maximumWeight = dto.forgeMaximumWeight.orDefault(
                    IntRange(0, 101),
                    defaults.forge.maximumWeight,
                ),
            ),
            // Saved values outside the range revert to the default.
            solverThreads = dto.solverThreads.orDefault(
                CalculatorDefaults.solverThreadRange,
                defaults.solverThreads,
            ),
            solverMemoryMebibytes = dto.solverMemoryMebibytes.orDefault(
                CalculatorDefaults.solverMemoryRange,
                defaults.solverMemoryMebibytes,
            ),
        )
        // Flags missing from the file take fixed values here rather than values from
        // AppPreferences.default: welcomeAcknowledged and priceSync become false, and the other
        // four become true. A missing gameServerId leaves gameServer null without calling
        // GameServer.byId.
        return AppPreferences(
            themeMode = dto.themeMode.toEntry(ThemeMode.entries, AppPreferences.default.themeMode),
            accentColor = dto.accentColor.toEntry(AccentColor.entries, AppPreferences.default.accentColor),
            titleBarMode = dto.titleBarMode.toEntry(
                TitleBarMode.entries,
                AppPreferences.default.titleBarMode,
            ),
            calculator = calculator,
            welcomeAcknowledged = dto.welcomeAcknowledged ?: false,
            gameServer = dto.gameServerId?.let(GameServer::byId),
            priceSync = dto.priceSync ?: false,
            priceContribution = dto.priceContribution ?: true,
            backgroundService = dto.backgroundService ?: true,
            startWithWindows = dto.startWithWindows ?: true,
            usageStatistics = dto.usageStatistics ?: true,
        )
    }

    fun toDto(preferences: AppPreferences): AppPreferencesDto =
        AppPreferencesDto(
            themeMode = preferences.themeMode.name,
            accentColor = preferences.accentColor.name,
            titleBarMode = preferences.titleBarMode.name,
            objectiveWeighting = preferences.calculator.objectiveWeighting.name,
            strategy = preferences.calculator.strategy.name,
            allocationMode = preferences.calculator.allocationMode.name,
            assumeExternalSatisfied = preferences.calculator.assumeExternalSatisfied,
            minimumActionPoints = preferences.calculator.minimumActionPoints,
            minimumMovementPoints = preferences.calculator.minimumMovementPoints,
            allowSubstitutes = preferences.calculator.allowSubstitutes,
            forgeEnabled = preferences.calculator.forge.isEnabled,
            forgeMaximumWeight = preferences.calculator.forge.maximumWeight,
            forgeTieBreak = preferences.calculator.forge.tieBreak.name,
            forgeWeighting = preferences.calculator.forge.weighting.name,
            solverThreads = preferences.calculator.solverThreads,
            solverMemoryMebibytes = preferences.calculator.solverMemoryMebibytes,
            welcomeAcknowledged = preferences.welcomeAcknowledged,
            gameServerId = preferences.gameServer?.id,
            priceSync = preferences.priceSync,
            priceContribution = preferences.priceContribution,
            backgroundService = preferences.backgroundService,
            startWithWindows = preferences.startWithWindows,
            usageStatistics = preferences.usageStatistics,
        )

    /** Resolves a stored name to a member of [entries], or [fallback] when the name is missing or unknown. */
    private fun <T : Enum<T>> String.toEntry(entries: List<T>, fallback: T): T =
        entries.firstOrNull { it.name.equals(this, ignoreCase = true) } ?: fallback

    /** A number is kept only while it still falls inside [range]; anything else reverts to [fallback]. */
    private fun Int?.orDefault(range: IntRange, fallback: Int): Int =
        if (this != null && this in range) this else fallback
}
