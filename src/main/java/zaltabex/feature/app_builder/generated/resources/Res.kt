/*
 * Res roots this module's resource accessors: an empty nested object per resource kind, plus two
 * helpers that prefix a relative path with the module's composeResources directory before reading
 * bytes or resolving a URI.
 */
package zaltabex.feature.app_builder.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
internal object Res {
  internal object drawable {
  }

  internal object string {
  }

  internal object array {
  }

  internal object plurals {
  }

  internal object font {
  }


  @OptIn(ExperimentalResourceApi::class)
  @InternalResourceApi
  public suspend fun readBytes(path: String) : ByteArray = readResourceBytes("composeResources/zaltabex.feature.app_builder.generated.resources/" + path)
  @OptIn(InternalResourceApi::class)
  fun getUri(path: String): String = getResourceUri("composeResources/zaltabex.feature.app_builder.generated.resources/" + path)
}
