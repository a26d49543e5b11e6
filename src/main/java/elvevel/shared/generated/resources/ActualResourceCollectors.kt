/*
 * Builds maps from resource name to resource object for each resource kind, and each map is
 * created once on first access through lazy and then reused. Only the drawable map gets entries,
 * from the collector in the drawable file. The string, string-array, plural and font maps stay
 * empty.
 */
package elvevel.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@OptIn(InternalResourceApi::class)
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
      val map = mutableMapOf<String, DrawableResource>()
      // Adds four entries keyed by bare names such as "google_g", not by the "drawable:"-prefixed
      // ids.
      _collectCommonMainDrawable0Resources(map)
      map
    }

internal val Res.allStringResources: Map<String, StringResource> by lazy {
      val map = mutableMapOf<String, StringResource>()
      map
    }

internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
      val map = mutableMapOf<String, StringArrayResource>()
      map
    }

internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
      val map = mutableMapOf<String, PluralStringResource>()
      map
    }

internal val Res.allFontResources: Map<String, FontResource> by lazy {
      val map = mutableMapOf<String, FontResource>()
      map
    }
