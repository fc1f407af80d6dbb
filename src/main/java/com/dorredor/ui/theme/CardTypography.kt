/*
 * Builds a card typography on the Outfit font, which is fetched through the Google Play services
 * downloadable-font provider, and applies it through a wrapper theme. rememberPddCardTypography
 * starts from the enclosing MaterialTheme.typography and copies each listed style through the
 * regular or medium helper, which sets the family, weight and letter spacing, then overrides some
 * sizes. OrderCardTheme passes the current color scheme and shapes back unchanged, so only text
 * styles differ inside it.
 */
package com.dorredor.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.googlefonts.Font
import androidx.compose.ui.text.googlefonts.GoogleFont
import androidx.compose.ui.unit.sp

import com.dorredor.R

/**
 * The certificates array lets the downloadable-fonts system verify the provider package before any
 * font is fetched.
 */
private val OutfitProvider = GoogleFont.Provider(
    providerAuthority = "com.google.android.gms.fonts",
    providerPackage = "com.google.android.gms",
    certificates = R.array.com_google_android_gms_fonts_certs
)

private val OutfitName = GoogleFont("Outfit")

@Composable
fun rememberPddCardFontFamily(): FontFamily =
    remember {
        // Without keys, remember keeps one FontFamily instance across recompositions. The helpers
        // below request only Normal and Medium from it.
        FontFamily(
            Font(OutfitName, OutfitProvider, FontWeight.Normal),
            Font(OutfitName, OutfitProvider, FontWeight.Medium),
            Font(OutfitName, OutfitProvider, FontWeight.SemiBold)
        )
    }

@Composable
fun rememberPddCardTypography(): Typography {
    val font = rememberPddCardFontFamily()
    // Styles not named in the copy, such as display, headline and titleLarge, keep the enclosing
    // theme's values and font.
    val base = MaterialTheme.typography
    return base.copy(
        titleMedium = base.titleMedium.medium(font),
        titleSmall = base.titleSmall.medium(font).copy(fontSize = 15.sp),
        bodyLarge = base.bodyLarge.regular(font),
        bodyMedium = base.bodyMedium.regular(font).copy(fontSize = 15.sp),
        bodySmall = base.bodySmall.regular(font).copy(fontSize = 13.sp),
        labelLarge = base.labelLarge.medium(font),
        labelMedium =
            base.labelMedium.medium(font).copy(fontSize = 13.sp),
        labelSmall = base.labelSmall.regular(font).copy(fontSize = 12.sp)
    )
}

/**
 * Regular text gets 0.1 sp of letter spacing, while medium text gets 0.05 sp.
 */
private fun TextStyle.regular(font: FontFamily): TextStyle =
    copy(fontFamily = font, fontWeight = FontWeight.Normal, letterSpacing = 0.1.sp)

private fun TextStyle.medium(font: FontFamily): TextStyle =
    copy(fontFamily = font, fontWeight = FontWeight.Medium, letterSpacing = 0.05.sp)

/** Applies the Outfit card typography while keeping the surrounding colors and shapes. */
@Composable
fun OrderCardTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = MaterialTheme.colorScheme,
        typography = rememberPddCardTypography(),
        shapes = MaterialTheme.shapes,
        content = content
    )
}
