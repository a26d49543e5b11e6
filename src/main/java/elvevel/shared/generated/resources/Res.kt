/*
 * Groups resources under empty nested objects that serve only as receivers for extension
 * properties. It also turns a path relative to this module's composeResources directory into bytes
 * or a URI.
 */
package elvevel.shared.generated.resources

import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  public object drawable

  public object string

  public object plurals

  public object array

  public object font

  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/elvevel.shared.generated.resources/$path")

  public fun getUri(path: String): String = getResourceUri("composeResources/elvevel.shared.generated.resources/$path")
}
