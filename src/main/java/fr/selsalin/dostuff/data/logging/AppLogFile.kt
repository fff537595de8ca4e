/*
 * Resolves where the application writes its log: the log directory from AppDirectories, and the
 * dostuff.log file inside it.
 */
package fr.selsalin.dostuff.data.logging

import fr.selsalin.dostuff.data.storage.AppDirectories
import java.nio.file.Path

object AppLogFile {

    /**
     * Defaults to a new AppDirectories, so callers holding none, such as the logback definer, can
     * still resolve the directory.
     */
    fun directory(directories: AppDirectories = AppDirectories()): Path =
        directories.logDirectory

    fun path(directories: AppDirectories): Path =
        directory(directories).resolve("dostuff.log")
}
