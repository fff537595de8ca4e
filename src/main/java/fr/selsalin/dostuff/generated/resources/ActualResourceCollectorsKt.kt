/*
 * Builds maps from string keys to each kind of compose resource and exposes them as extension
 * properties on Res. Each map is held in a private Lazy, so it is built only on the first read and
 * later reads get the same instance. Only the drawable map is passed to a collector call; the
 * string, array, plural and font maps get nothing added.
 */
@file:JvmName("ActualResourceCollectorsKt")
@file:OptIn(InternalResourceApi::class)

package fr.selsalin.dostuff.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The map is built as mutable but typed as a read-only Map, so readers of allDrawableResources see
 * it only through the Map interface.
 */
private val allDrawableResourcesDelegate: Lazy<Map<String, DrawableResource>> = lazy {
      mutableMapOf<String, DrawableResource>().also { map ->
          _collectMainDrawable0Resources(map)
      }
    }

/**
 * These properties need an opt-in to InternalResourceApi wherever they are read.
 */
@InternalResourceApi
public val Res.allDrawableResources: Map<String, DrawableResource> by allDrawableResourcesDelegate

/**
 * The also block adds no entries, so allStringResources is always an empty map.
 */
private val allStringResourcesDelegate: Lazy<Map<String, StringResource>> = lazy {
      mutableMapOf<String, StringResource>().also { map ->
      }
    }

@InternalResourceApi
public val Res.allStringResources: Map<String, StringResource> by allStringResourcesDelegate

private val allStringArrayResourcesDelegate: Lazy<Map<String, StringArrayResource>> = lazy {
      mutableMapOf<String, StringArrayResource>().also { map ->
      }
    }

@InternalResourceApi
public val Res.allStringArrayResources: Map<String, StringArrayResource> by allStringArrayResourcesDelegate

private val allPluralStringResourcesDelegate: Lazy<Map<String, PluralStringResource>> = lazy {
      mutableMapOf<String, PluralStringResource>().also { map ->
      }
    }

@InternalResourceApi
public val Res.allPluralStringResources: Map<String, PluralStringResource> by allPluralStringResourcesDelegate

private val allFontResourcesDelegate: Lazy<Map<String, FontResource>> = lazy {
      mutableMapOf<String, FontResource>().also { map ->
      }
    }

@InternalResourceApi
public val Res.allFontResources: Map<String, FontResource> by allFontResourcesDelegate
