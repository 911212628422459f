// Stand-in for androidx.compose.ui:ui-text-google-fonts, which no registry serves: only the members
// that ui/theme/Theme.kt calls. No font provider is asked: a family resolves to the app's font
// resource of the same name (src/main/res/font, "Plus Jakarta Sans" -> plus_jakarta_sans), a copy
// of a font this machine has.
package androidx.compose.ui.text.googlefonts

import android.content.Context
import android.graphics.Typeface
import androidx.compose.ui.text.font.AndroidFont
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontLoadingStrategy
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

/** A font family asked for by its name. */
class GoogleFont(val name: String) {
    /** Where the real library asks for fonts; the stand-in keeps it and asks nobody. */
    class Provider(
        val providerAuthority: String,
        val providerPackage: String,
        val certificates: Int,
    )
}

/** One weight of [googleFont], loaded off the main thread like the provider's fonts. */
fun Font(googleFont: GoogleFont, fontProvider: GoogleFont.Provider, weight: FontWeight = FontWeight.W400): Font =
    NamedFont(googleFont, fontProvider, weight)

private class NamedFont(
    val googleFont: GoogleFont,
    val fontProvider: GoogleFont.Provider,
    override val weight: FontWeight,
) : AndroidFont(FontLoadingStrategy.Async, NamedFontLoader, FontVariation.Settings()) {
    override val style: FontStyle = FontStyle.Normal
}

private object NamedFontLoader : AndroidFont.TypefaceLoader {
    override fun loadBlocking(context: Context, font: AndroidFont): Typeface? {
        font as NamedFont
        val name = font.googleFont.name.lowercase().replace(' ', '_')
        val id = context.resources.getIdentifier(name, "font", context.packageName)
        if (id == 0) return null
        // The file holds one weight: the heavier ones are drawn bold from it.
        val typeface = context.resources.getFont(id)
        return if (font.weight >= FontWeight.SemiBold) Typeface.create(typeface, Typeface.BOLD) else typeface
    }

    override suspend fun awaitLoad(context: Context, font: AndroidFont): Typeface? = loadBlocking(context, font)
}
