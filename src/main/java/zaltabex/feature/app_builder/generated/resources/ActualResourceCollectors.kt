/*
 * Provides five name-keyed lookup maps on Res, one each for drawables, strings, string arrays,
 * plurals and fonts. Each getter reads a private Lazy delegate, so its map is built once, on first
 * access, and every later call returns that same instance. Each initializer creates a mutable map
 * and returns it with no entries added, so all five maps are empty.
 */
package zaltabex.feature.app_builder.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@OptIn(InternalResourceApi::class)
private val allDrawableResourcesDelegate: Lazy<Map<String, DrawableResource>> = lazy {
    // The map is built as mutable but published only through the read-only Map type of the Lazy,
    // so callers cannot add entries.
    val result = mutableMapOf<String, DrawableResource>()
    result
}

@OptIn(InternalResourceApi::class)
internal fun Res.getAllDrawableResources(): Map<String, DrawableResource> = allDrawableResourcesDelegate.value

@OptIn(InternalResourceApi::class)
private val allStringResourcesDelegate: Lazy<Map<String, StringResource>> = lazy {
    val result = mutableMapOf<String, StringResource>()
    result
}

@OptIn(InternalResourceApi::class)
internal fun Res.getAllStringResources(): Map<String, StringResource> = allStringResourcesDelegate.value

@OptIn(InternalResourceApi::class)
private val allStringArrayResourcesDelegate: Lazy<Map<String, StringArrayResource>> = lazy {
    val result = mutableMapOf<String, StringArrayResource>()
    result
}

@OptIn(InternalResourceApi::class)
@Suppress("Unused")
internal fun Res.getAllStringArrayResources(): Map<String, StringArrayResource> = allStringArrayResourcesDelegate.value

@OptIn(InternalResourceApi::class)
private val allPluralStringResourcesDelegate: Lazy<Map<String, PluralStringResource>> = lazy {
    val result = mutableMapOf<String, PluralStringResource>()
    result
}

@OptIn(InternalResourceApi::class)
internal fun Res.getAllPluralStringResources(): Map<String, PluralStringResource> = allPluralStringResourcesDelegate.value

@OptIn(InternalResourceApi::class)
private val allFontResourcesDelegate: Lazy<Map<String, FontResource>> = lazy {
    val result = mutableMapOf<String, FontResource>()
    result
}

@OptIn(InternalResourceApi::class)
@Suppress("Unused")
internal fun Res.getAllFontResources(): Map<String, FontResource> = allFontResourcesDelegate.value
