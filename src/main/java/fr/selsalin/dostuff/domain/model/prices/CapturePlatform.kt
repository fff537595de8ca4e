/*
 * Names the host platforms that CaptureDriver.Missing and CaptureState.DriverMissing report when
 * price capture cannot run.
 */
package fr.selsalin.dostuff.domain.model.prices

enum class CapturePlatform { WINDOWS, LINUX, MAC, OTHER }
