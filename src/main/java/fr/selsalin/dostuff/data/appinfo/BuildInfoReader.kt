package fr.selsalin.dostuff.data.appinfo

import fr.selsalin.dostuff.domain.model.AppInfo
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.IOException
import java.io.InputStream
import java.util.Properties

/**
 * Reads [RESOURCE_PATH], a Java properties file of build metadata, and maps it to [AppInfo].
 *
 * A missing, unreadable or malformed resource does not fail the read: the problem is only
 * logged, and every field falls back to a development-build placeholder.
 *
 * @property openResource Resource lookup; defaults to `BuildInfoReader::class.java.getResourceAsStream`
 *
 * @see AppInfoRepositoryImpl
 */
internal class BuildInfoReader(
    private val openResource: (String) -> InputStream? = { path ->
        BuildInfoReader::class.java.getResourceAsStream(path)
    }
) {

    /**
     * @return The build metadata; a missing or blank property falls back to its own placeholder,
     *   so without the properties file this is `AppInfo("Dostuff", "0.0.0-dev", "local", "unknown")`
     */
    fun read(): AppInfo {
        val properties = loadProperties()
        return AppInfo(
            name = properties.value(KEY_NAME, DEFAULT_NAME),
            version = properties.value(KEY_VERSION, DEFAULT_VERSION),
            revision = properties.value(KEY_REVISION, DEFAULT_REVISION),
            buildTime = properties.value(KEY_BUILD_TIME, DEFAULT_BUILD_TIME)
        )
    }

    private fun loadProperties(): Properties {
        val properties = Properties()
        try {
            val stream = openResource(RESOURCE_PATH)
            if (stream == null) {
                logger.debug { "No $RESOURCE_PATH on the classpath, reporting a development build" }
            } else {
                // use closes the stream even when load throws, and a failing close surfaces as the
                // IOException caught below.
                stream.use { properties.load(it) }
            }
        } catch (failure: IOException) {
            logger.warn(failure) { "Could not read $RESOURCE_PATH, reporting a development build" }
        } catch (failure: IllegalArgumentException) {
            logger.warn(failure) { "Malformed $RESOURCE_PATH, reporting a development build" }
        }
        // Keys parsed before a failure stay in the result, so a partly read file still supplies
        // them and only the rest default.
        return properties
    }

    // A blank value counts as absent, so "app.version=   " yields "0.0.0-dev".
    private fun Properties.value(key: String, default: String): String =
        getProperty(key)?.takeUnless { it.isBlank() } ?: default

    private companion object {
        val logger: KLogger = KotlinLogging.logger {}
        /**
         * The leading slash makes getResourceAsStream resolve from the classpath root rather than
         * this class's package.
         */
        const val RESOURCE_PATH = "/build-info.properties"
        const val KEY_NAME = "app.name"
        const val KEY_VERSION = "app.version"
        const val KEY_REVISION = "app.revision"
        const val KEY_BUILD_TIME = "app.buildTime"
        const val DEFAULT_NAME = "Dostuff"
        const val DEFAULT_VERSION = "0.0.0-dev"
        const val DEFAULT_REVISION = "local"
        const val DEFAULT_BUILD_TIME = "unknown"
    }
}
