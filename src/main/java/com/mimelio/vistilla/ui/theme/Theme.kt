/*
 * Builds the app's Material 3 theme from fixed brand colors, eight accent presets, base light and
 * dark schemes, downloadable fonts, a type scale and a shape set. VistillaTheme picks a color
 * scheme from the dark flag and an accent key. With an accent, it overrides the primary and
 * secondary roles and blends each neutral role toward the accent. It also builds a VistillaExtras
 * of gradient brushes and publishes it through LocalExtras. It then wraps the content in
 * MaterialTheme, and the current I18n language decides between the Latin and Arabic typography and
 * between left-to-right and right-to-left layout.
 */
package com.mimelio.vistilla.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.googlefonts.Font
import androidx.compose.ui.text.googlefonts.GoogleFont
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mimelio.vistilla.R
import com.mimelio.vistilla.ui.i18n.I18n

/**
 * Blends linearly from the fixed base color toward the accent's solid color. A fraction of 0 keeps
 * the base, 1 gives the solid color, and 0.10f moves a tenth of the way. The light branch of
 * VistillaTheme uses it for each tinted neutral role.
 */
private fun mixLight(a: Accent, base: Long, f: Float): Color = lerp(Color(base), a.solid, f)
/**
 * Same blend as mixLight, used by the dark branch. The small fractions passed there (0.06f to
 * 0.30f) keep dark neutrals close to their near-black bases.
 */
private fun mixDark(a: Accent, base: Long, f: Float): Color = lerp(Color(base), a.solid, f)

// ─── Brand palette ───────────────────────────────────────────────────────────
val Teal = Color(0xFF2A7D94)
/**
 * Last stop of the light primaryGradient when no accent is chosen.
 */
val TealDeep = Color(0xFF123A4A)
/**
 * Second stop of the LocalExtras default primaryGradient. Its RGB also appears, with partial
 * alpha, as the light no-accent background glow.
 */
val cyan = Color(0xFF4CC9DC)
/**
 * Used as the tertiary role of the base light scheme, which the accent copies keep.
 */
val Coral = Color(0xFFFF5A4E)
val amber = Color(0xFFE0A030)

// ─── Accent presets ──────────────────────────────────────────────────────────
//
// Each accent carries a solid seed color plus explicit primary/container
// colors for the light and the dark theme.
class Accent(
    val label: String,
    val solid: Color,
    val lightPrimary: Color,
    val lightContainer: Color,
    val lightOnContainer: Color,
    val darkPrimary: Color,
    val darkOnPrimary: Color,
    val darkContainer: Color,
    val darkOnContainer: Color,
)

/**
 * Keyed by the string VistillaTheme receives as accentKey; a null or unknown key finds nothing and
 * falls back to the base schemes. linkedMapOf keeps insertion order, so iterating yields blue
 * through slate as written. Constructor arguments are positional in Accent's field order: label,
 * solid, then the three light colors, then the four dark colors.
 */
val ACCENTS: Map<String, Accent> = linkedMapOf(
    "blue" to Accent("Blue", Color(0xFF2563EB), Color(0xFF1E4FC0), Color(0xFFDBE6FD), Color(0xFF0E2560), Color(0xFFA9C3FF), Color(0xFF0B2A6B), Color(0xFF1E3A7A), Color(0xFFDBE6FD)),
    "indigo" to Accent("Indigo", Color(0xFF5B4FD6), Color(0xFF4338B0), Color(0xFFE5E2FA), Color(0xFF1F1A5A), Color(0xFFC4BEFF), Color(0xFF221B5C), Color(0xFF35308A), Color(0xFFE5E2FA)),
    "violet" to Accent("Violet", Color(0xFF9333EA), Color(0xFF7A24C2), Color(0xFFF0E3FC), Color(0xFF35105A), Color(0xFFDCBCFF), Color(0xFF3A0F60), Color(0xFF55248A), Color(0xFFF0E3FC)),
    "pink" to Accent("Pink", Color(0xFFDB2777), Color(0xFFB81C63), Color(0xFFFCE4EF), Color(0xFF520A2B), Color(0xFFFFB3D3), Color(0xFF5A0A30), Color(0xFF7A1F48), Color(0xFFFCE4EF)),
    "red" to Accent("Red", Color(0xFFDC2626), Color(0xFFB91C1C), Color(0xFFFDE4E4), Color(0xFF550E0E), Color(0xFFFFB0B0), Color(0xFF5F0F0F), Color(0xFF7F1D1D), Color(0xFFFDE4E4)),
    "orange" to Accent("Orange", Color(0xFFEA580C), Color(0xFFB4440B), Color(0xFFFDEADC), Color(0xFF521F05), Color(0xFFFFC49E), Color(0xFF5C2306), Color(0xFF7C3410), Color(0xFFFDEADC)),
    "green" to Accent("Green", Color(0xFF16A34A), Color(0xFF137A3A), Color(0xFFDCF3E4), Color(0xFF0A3A1D), Color(0xFF9FE6B8), Color(0xFF0B3D1F), Color(0xFF1C5A33), Color(0xFFDCF3E4)),
    "slate" to Accent("Slate", Color(0xFF475569), Color(0xFF334155), Color(0xFFE2E8F0), Color(0xFF1E293B), Color(0xFFCBD5E1), Color(0xFF1E293B), Color(0xFF374151), Color(0xFFE2E8F0)),
)

// ─── Base light / dark color schemes ──────────────────────────────────────────
private val Light = lightColorScheme(
    primary = Color(0xFF1F6F85),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFCDEBF2),
    onPrimaryContainer = Color(0xFF0B3542),
    secondary = Color(0xFF2E8FA6),
    secondaryContainer = Color(0xFFDDF1F5),
    onSecondaryContainer = Color(0xFF113A45),
    tertiary = Coral,
    onTertiary = Color.White,
    background = Color(0xFFE4EFF1),
    onBackground = Color(0xFF0D1E23),
    surface = Color(0xFFF7FBFC),
    onSurface = Color(0xFF0D1E23),
    surfaceVariant = Color(0xFFE1EEF1),
    onSurfaceVariant = Color(0xFF475B61),
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color(0xFFF4FAFB),
    surfaceContainer = Color(0xFFEDF5F7),
    surfaceContainerHigh = Color(0xFFE6F0F3),
    surfaceContainerHighest = Color(0xFFDFEBEE),
    error = Color(0xFFC62E3A),
    outline = Color(0xFFA9C7CE),
    outlineVariant = Color(0xFFD3E4E8),
)

/**
 * Used unchanged when dark mode has no accent. It is also the base for the dark accent copy, so
 * tertiary, onTertiary and error always come from here.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFF7FD6E6),
    onPrimary = Color(0xFF00363F),
    primaryContainer = Color(0xFF14505F),
    onPrimaryContainer = Color(0xFFCDEFF6),
    secondary = Color(0xFF8CCFDD),
    secondaryContainer = Color(0xFF16404A),
    onSecondaryContainer = Color(0xFFCDEBF2),
    tertiary = Color(0xFFFF7A6E),
    onTertiary = Color(0xFF3B0603),
    background = Color(0xFF061113),
    onBackground = Color(0xFFDDEBEE),
    surface = Color(0xFF08181C),
    onSurface = Color(0xFFDDEBEE),
    surfaceVariant = Color(0xFF1A2E33),
    onSurfaceVariant = Color(0xFFA6BEC4),
    surfaceContainerLowest = Color(0xFF0C1F23),
    surfaceContainerLow = Color(0xFF0B1D22),
    surfaceContainer = Color(0xFF0F2328),
    surfaceContainerHigh = Color(0xFF142A30),
    surfaceContainerHighest = Color(0xFF1A3239),
    error = Color(0xFFFF8A8A),
    outline = Color(0xFF3E5A61),
    outlineVariant = Color(0xFF223A40),
)

// ─── Fonts: Plus Jakarta Sans (Latin) + Cairo (Arabic) ────────────────────────
private val googleFontProvider = GoogleFont.Provider(
    providerAuthority = "com.google.android.gms.fonts",
    providerPackage = "com.google.android.gms",
    certificates = R.array.com_google_android_gms_fonts_certs,
)

/**
 * Family name requested from the font provider declared above; the certificate array lets the
 * system verify that provider.
 */
private val jakartaGoogleFont = GoogleFont("Plus Jakarta Sans")
/**
 * Family name for the Arabic font, requested through the same provider.
 */
private val cairoGoogleFont = GoogleFont("Cairo")

/**
 * Covers five weights from Normal to ExtraBold, which span every weight ts is given. These
 * downloadable fonts are fetched through the provider, so text can render in a fallback font until
 * they arrive.
 */
val Jakarta: FontFamily = FontFamily(
    Font(googleFont = jakartaGoogleFont, fontProvider = googleFontProvider, weight = FontWeight.Normal),
    Font(googleFont = jakartaGoogleFont, fontProvider = googleFontProvider, weight = FontWeight.Medium),
    Font(googleFont = jakartaGoogleFont, fontProvider = googleFontProvider, weight = FontWeight.SemiBold),
    Font(googleFont = jakartaGoogleFont, fontProvider = googleFontProvider, weight = FontWeight.Bold),
    Font(googleFont = jakartaGoogleFont, fontProvider = googleFontProvider, weight = FontWeight.ExtraBold),
)

/**
 * Declares the same five weights as Jakarta, so swapping families in inArabicStyle never changes
 * the weight a style asks for.
 */
val Cairo: FontFamily = FontFamily(
    Font(googleFont = cairoGoogleFont, fontProvider = googleFontProvider, weight = FontWeight.Normal),
    Font(googleFont = cairoGoogleFont, fontProvider = googleFontProvider, weight = FontWeight.Medium),
    Font(googleFont = cairoGoogleFont, fontProvider = googleFontProvider, weight = FontWeight.SemiBold),
    Font(googleFont = cairoGoogleFont, fontProvider = googleFontProvider, weight = FontWeight.Bold),
    Font(googleFont = cairoGoogleFont, fontProvider = googleFontProvider, weight = FontWeight.ExtraBold),
)

/**
 * Arguments are size, weight and line height in sp, plus optional tracking in sp that defaults to
 * 0. For example, ts(52, ExtraBold, 58, -1.5) gives 52sp text on a 58sp line with -1.5sp letter
 * spacing, always in Jakarta.
 */
private fun ts(size: Int, weight: FontWeight, line: Int, track: Double = 0.0) = TextStyle(
    fontSize = size.sp,
    fontWeight = weight,
    fontFamily = Jakarta,
    letterSpacing = track.sp,
    lineHeight = line.sp,
)

/**
 * Display and headline styles use negative tracking to tighten large text, and label styles use
 * small positive tracking. Every style sets an sp line height, which inArabicStyle relies on when
 * it scales lineHeight.value.
 */
private val Type = Typography(
    displayLarge = ts(52, FontWeight.ExtraBold, 58, -1.5),
    displayMedium = ts(40, FontWeight.ExtraBold, 46, -1.0),
    displaySmall = ts(32, FontWeight.Bold, 38, -0.6),
    headlineLarge = ts(30, FontWeight.Bold, 36, -0.6),
    headlineMedium = ts(26, FontWeight.Bold, 32, -0.4),
    headlineSmall = ts(22, FontWeight.Bold, 28, -0.2),
    titleLarge = ts(20, FontWeight.Bold, 26, -0.2),
    titleMedium = ts(16, FontWeight.SemiBold, 22),
    titleSmall = ts(14, FontWeight.SemiBold, 20),
    bodyLarge = ts(16, FontWeight.Normal, 24),
    bodyMedium = ts(14, FontWeight.Normal, 20),
    bodySmall = ts(12, FontWeight.Normal, 16),
    labelLarge = ts(14, FontWeight.SemiBold, 20, 0.1),
    labelMedium = ts(12, FontWeight.SemiBold, 16, 0.3),
    labelSmall = ts(11, FontWeight.Medium, 16, 0.4),
)

// Swap in the Cairo family, drop letter spacing and loosen line height
// whenever the app language is Arabic.
private fun TextStyle.inArabicStyle(): TextStyle = copy(
    fontFamily = Cairo,
    letterSpacing = 0.sp,
    lineHeight = (lineHeight.value * 1.12f).sp,
)

/**
 * Applies inArabicStyle to all fifteen styles of the receiver. For example, displayLarge goes from
 * 58sp to 58 × 1.12 = 64.96sp line height, with letter spacing 0sp and the Cairo family. Size and
 * weight are untouched. VistillaTheme calls this during composition whenever the language is
 * Arabic.
 */
private fun Typography.inArabic(): Typography = copy(
    displayLarge = displayLarge.inArabicStyle(),
    displayMedium = displayMedium.inArabicStyle(),
    displaySmall = displaySmall.inArabicStyle(),
    headlineLarge = headlineLarge.inArabicStyle(),
    headlineMedium = headlineMedium.inArabicStyle(),
    headlineSmall = headlineSmall.inArabicStyle(),
    titleLarge = titleLarge.inArabicStyle(),
    titleMedium = titleMedium.inArabicStyle(),
    titleSmall = titleSmall.inArabicStyle(),
    bodyLarge = bodyLarge.inArabicStyle(),
    bodyMedium = bodyMedium.inArabicStyle(),
    bodySmall = bodySmall.inArabicStyle(),
    labelLarge = labelLarge.inArabicStyle(),
    labelMedium = labelMedium.inArabicStyle(),
    labelSmall = labelSmall.inArabicStyle(),
)

/**
 * Corner radii grow from 8dp for extraSmall to 34dp for extraLarge. The same set is used in every
 * theme variant, since neither accent nor language changes it.
 */
private val Shape = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(26.dp),
    extraLarge = RoundedCornerShape(34.dp),
)

// ─── Visual extras beyond Material 3's color scheme ──────────────────────────
class VistillaExtras(
    val dark: Boolean,
    val screenGradient: Brush,
    val background: Brush,
    val primaryGradient: Brush,
    val ringColor: Color? = null,
)

/**
 * A static local, so replacing the provided value recomposes everything under the provider instead
 * of tracking individual reads. VistillaTheme always provides a value, so this default only serves
 * reads made outside that provider.
 */
val LocalExtras: ProvidableCompositionLocal<VistillaExtras> = staticCompositionLocalOf {
    // Default extras use a flat white-to-white fill, a Teal-to-cyan primary gradient, and no
    // ringColor.
    VistillaExtras(
        dark = false,
        screenGradient = Brush.verticalGradient(listOf(Color.White, Color.White)),
        background = Brush.verticalGradient(listOf(Color.White, Color.White)),
        primaryGradient = Brush.verticalGradient(listOf(Teal, cyan)),
    )
}

// ─── Theme entry point ────────────────────────────────────────────────────────
//
// Without a known accent the base schemes are used as they are; otherwise the
// accent drives the primary/secondary roles and tints the neutral roles.
@Composable
fun VistillaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    accentKey: String? = null,
    content: @Composable () -> Unit,
) {
    // Lookup by key; a null or unrecognised key gives null, which selects the unmodified base
    // schemes below.
    val accent = ACCENTS[accentKey]

    // Branch order matters: the first two branches take every null-accent case, so accent is known
    // to be non-null in the last two. Roles the copies leave out keep their base values. In light
    // mode that includes onPrimary (White) and surfaceContainerLowest (White). In both modes it
    // includes tertiary and error.
    val colorScheme: ColorScheme = when {
        // Dark mode without an accent keeps the teal-based Dark scheme as is.
        accent == null && darkTheme -> Dark
        // Light mode without an accent keeps the teal-based Light scheme as is.
        accent == null -> Light
        // In dark mode, secondary copies darkPrimary and the secondary container reuses the
        // primary container colors. The neutral fractions rise with elevation, from 0.14f for the
        // lowest containers through 0.18f and 0.22f to 0.27f, so higher surfaces pick up more
        // accent. Outlines get the most tint, at 0.30f and 0.28f.
        darkTheme -> Dark.copy(
            // primary / container roles
            primary = accent.darkPrimary,
            onPrimary = accent.darkOnPrimary,
            primaryContainer = accent.darkContainer,
            onPrimaryContainer = accent.darkOnContainer,
            secondary = accent.darkPrimary,
            secondaryContainer = accent.darkContainer,
            onSecondaryContainer = accent.darkOnContainer,
            // neutrals tinted toward the accent
            background = mixDark(accent, 0xFF04070A, 0.10f),
            onBackground = mixDark(accent, 0xFFE9EEF0, 0.06f),
            surface = mixDark(accent, 0xFF06090C, 0.12f),
            onSurface = mixDark(accent, 0xFFE9EEF0, 0.06f),
            surfaceVariant = mixDark(accent, 0xFF0B1012, 0.22f),
            onSurfaceVariant = mixDark(accent, 0xFF9AA3A6, 0.22f),
            outline = mixDark(accent, 0xFF3A4245, 0.30f),
            outlineVariant = mixDark(accent, 0xFF1A2023, 0.28f),
            surfaceContainerLowest = mixDark(accent, 0xFF090D10, 0.14f),
            surfaceContainerLow = mixDark(accent, 0xFF080C0F, 0.14f),
            surfaceContainer = mixDark(accent, 0xFF0A0F11, 0.18f),
            surfaceContainerHigh = mixDark(accent, 0xFF0B1113, 0.22f),
            surfaceContainerHighest = mixDark(accent, 0xFF0D1316, 0.27f),
        )
        else -> Light.copy(
            primary = accent.lightPrimary,
            primaryContainer = accent.lightContainer,
            onPrimaryContainer = accent.lightOnContainer,
            secondary = accent.solid,
            secondaryContainer = accent.lightContainer,
            onSecondaryContainer = accent.lightOnContainer,
            background = mixLight(accent, 0xFFF2F5F6, 0.09f),
            onBackground = mixLight(accent, 0xFF101416, 0.06f),
            surface = mixLight(accent, 0xFFFAFBFB, 0.03f),
            onSurface = mixLight(accent, 0xFF101416, 0.06f),
            surfaceVariant = mixLight(accent, 0xFFEEF1F2, 0.10f),
            onSurfaceVariant = mixLight(accent, 0xFF4B5356, 0.14f),
            outline = mixLight(accent, 0xFFB8C0C3, 0.25f),
            outlineVariant = mixLight(accent, 0xFFDDE2E4, 0.14f),
            surfaceContainerLow = mixLight(accent, 0xFFF7F9F9, 0.04f),
            surfaceContainer = mixLight(accent, 0xFFF1F4F5, 0.07f),
            surfaceContainerHigh = mixLight(accent, 0xFFEBEFF0, 0.09f),
            surfaceContainerHighest = mixLight(accent, 0xFFE5EAEB, 0.11f),
        )
    }

    // Gradients follow the chosen accent's solid color when there is one.
    val extras = if (darkTheme) {
        // The screen gradient runs top to bottom with accent tint falling from 20% to 10% to 6%
        // over near-black bases. The background is a radial glow from the accent, or Teal without
        // one, at 0.33 alpha fading to transparent. ringColor stays null without an accent.
        VistillaExtras(
            dark = true,
            screenGradient = if (accent != null) Brush.verticalGradient(
                listOf(
                    lerp(Color(0xFF060A0C), accent.solid, 0.20f),
                    lerp(Color(0xFF04070A), accent.solid, 0.10f),
                    lerp(Color(0xFF030608), accent.solid, 0.06f),
                )
            ) else Brush.verticalGradient(
                listOf(Color(0xFF0A2228), Color(0xFF061317), Color(0xFF040E11))
            ),
            background = Brush.radialGradient(listOf((accent?.solid ?: Teal).copy(alpha = 0.33f), Color.Transparent)),
            primaryGradient = if (accent != null) Brush.linearGradient(listOf(accent.darkPrimary, accent.solid, accent.darkContainer)) else Brush.linearGradient(listOf(Color(0xFF3FB6CC), Teal, Color(0xFF1B4E5E))),
            ringColor = accent?.solid,
        )
    } else {
        // Light extras follow the dark pattern with weaker tint. The screen gradient goes from 14%
        // to 5% to 3% accent. The radial glow uses the accent at 0.3 alpha or, without one, cyan's
        // RGB at partial alpha. The primary gradient runs from a 75% alpha accent through the
        // solid color to the accent's lightOnContainer.
        VistillaExtras(
            dark = false,
            screenGradient = if (accent != null) Brush.verticalGradient(
                listOf(
                    lerp(Color(0xFFF6F8F9), accent.solid, 0.14f),
                    lerp(Color(0xFFF7F9FA), accent.solid, 0.05f),
                    lerp(Color(0xFFF9FAFB), accent.solid, 0.03f),
                )
            ) else Brush.verticalGradient(
                listOf(Color(0xFFDDEFF4), Color(0xFFF2F8FA), Color(0xFFF7FBFC))
            ),
            background = Brush.radialGradient(listOf(accent?.solid?.copy(alpha = 0.3f) ?: Color(0x664CC9DC), Color.Transparent)),
            primaryGradient = if (accent != null) Brush.linearGradient(listOf(accent.solid.copy(alpha = 0.75f), accent.solid, accent.lightOnContainer)) else Brush.linearGradient(listOf(Color(0xFF3FB6CC), Teal, TealDeep)),
            ringColor = accent?.solid,
        )
    }

    // Extras are provided outside MaterialTheme, so anything composed inside the theme can read
    // LocalExtras.current alongside the Material values.
    CompositionLocalProvider(LocalExtras provides extras) {
        // collectAsState subscribes to I18n.lang, so a language change recomposes the theme and
        // swaps typography and layout direction. Only the exact value "ar" counts as Arabic.
        val arabic = I18n.lang.collectAsState().value == "ar"
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = Shape,
            typography = if (arabic) Type.inArabic() else Type,
        ) {
            // Default content color is onSurface; Arabic lays out right-to-left.
            CompositionLocalProvider(
                LocalContentColor provides colorScheme.onSurface,
                LocalLayoutDirection provides if (arabic) LayoutDirection.Rtl else LayoutDirection.Ltr,
            ) {
                // Content sees the chosen color scheme, typography, shapes and extras, with
                // onSurface as its default content color and the layout direction set from the
                // language.
                content()
            }
        }
    }
}
