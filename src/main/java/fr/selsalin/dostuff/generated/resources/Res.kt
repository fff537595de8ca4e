package fr.selsalin.dostuff.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

/**
 * The opt-in is required because readResourceBytes and getResourceUri are InternalResourceApi.
 */
@OptIn(InternalResourceApi::class)
public actual object Res {
  public actual object drawable

  public actual object string

  public actual object array

  public actual object plurals

  public actual object font

  /**
   * Path is relative to this package's composeResources folder, and the prefix must match where
   * resources are packaged.
   */
  public actual suspend fun readBytes(path: String): kotlin.ByteArray =
      readResourceBytes("composeResources/fr.selsalin.dostuff.generated.resources/$path")

  public actual fun getUri(path: String): kotlin.String =
      getResourceUri("composeResources/fr.selsalin.dostuff.generated.resources/$path")
}
