/*
 * Declares each drawable as a lazily created DrawableResource on Res.drawable and registers all
 * four by name for the drawable map. Each has an id of the form "drawable:<name>" and one
 * ResourceItem with an empty qualifier set, so a single file serves every configuration. Its path
 * joins MD, the drawable folder and the file name.
 */
package elvevel.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Same directory prefix that Res.readBytes and Res.getUri put before a relative path.
 */
private const val MD: String = "composeResources/elvevel.shared.generated.resources/"
@OptIn(InternalResourceApi::class)
internal val Res.drawable.obrelio_app_icon: DrawableResource by lazy { DrawableResource("drawable:obrelio_app_icon", setOf(
    ResourceItem(setOf(), "${MD}drawable/obrelio_app_icon.webp", -1, -1),
)) }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.obrelio_logo: DrawableResource by lazy { DrawableResource("drawable:obrelio_logo", setOf(
    ResourceItem(setOf(), "${MD}drawable/obrelio_logo.png", -1, -1),
)) }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.obrelio_logo_dark: DrawableResource by lazy { DrawableResource("drawable:obrelio_logo_dark", setOf(
    ResourceItem(setOf(), "${MD}drawable/obrelio_logo_dark.png", -1, -1),
)) }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.google_g: DrawableResource by lazy { DrawableResource("drawable:google_g", setOf(
    ResourceItem(setOf(), "${MD}drawable/google_g.png", -1, -1),
)) }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("obrelio_app_icon", Res.drawable.obrelio_app_icon)
  map.put("obrelio_logo", Res.drawable.obrelio_logo)
  map.put("obrelio_logo_dark", Res.drawable.obrelio_logo_dark)
  map.put("google_g", Res.drawable.google_g)
}
