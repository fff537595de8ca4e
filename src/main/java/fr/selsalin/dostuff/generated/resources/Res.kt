/*
 * Groups five empty nested objects with two helpers that put this package's fixed composeResources
 * folder in front of a relative path, then read its bytes (suspending) or resolve its URI.
 */
package fr.selsalin.dostuff.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
public object Res {
  public object drawable

  public object string

  public object array

  public object plurals

  public object font

  public suspend fun readBytes(path: String): kotlin.ByteArray =
      readResourceBytes("composeResources/fr.selsalin.dostuff.generated.resources/$path")

  public fun getUri(path: String): kotlin.String =
      getResourceUri("composeResources/fr.selsalin.dostuff.generated.resources/$path")
}
