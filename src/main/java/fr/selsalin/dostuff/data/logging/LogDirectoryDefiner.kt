/*
 * Gives logback the log directory as a property value, computed from default application
 * directories.
 */
package fr.selsalin.dostuff.data.logging

import ch.qos.logback.core.PropertyDefinerBase

class LogDirectoryDefiner : PropertyDefinerBase() {
    override fun getPropertyValue(): String = AppLogFile.directory().toString()
}
