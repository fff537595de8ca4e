package fr.selsalin.dostuff.app.di

import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.logger.Level

/** App-owned Koin startup. */
object AppKoin {
    /**
     * Used when the property is unset, blank or names no Koin level. For example, " debug "
     * resolves to DEBUG, while "verbose" falls back to this value.
     */
    private val DEFAULT_LOG_LEVEL = Level.ERROR

    /** Optional system property used to choose a Koin log level. */
    const val LOG_LEVEL_PROPERTY: String = "template.koin.logLevel"

    /**
     * Starts the global Koin context.
     *
     * @param logLevel Koin log level to use.
     * @return The current Koin application.
     */
    fun start(logLevel: Level = configuredLogLevel()): KoinApplication = startKoin {
        // startKoin sets up one global context, so calling start again before Koin is stopped
        // fails.
        printLogger(logLevel)
        modules(appModule)
    }

    /** Resolves the configured Koin log level, falling back to a conservative default. */
    fun configuredLogLevel(requested: String? = System.getProperty(LOG_LEVEL_PROPERTY)): Level =
        Level.entries.firstOrNull { it.name.equals(requested?.trim(), ignoreCase = true) }
            ?: DEFAULT_LOG_LEVEL
}
