// Stand-in for androidx.compose.ui.text.googlefonts.Font(GoogleFont, GoogleFont.Provider, FontWeight)
// (artifact ui-text-google-fonts, which is not available here). Instead of asking the font provider,
// it loads the family from the app's asset "fonts/<name>.ttf" (a copy of a font this machine has).
// Like the real one with bestEffort, a family that can't be loaded falls back to the default font.
package androidx.compose.ui.text.googlefonts

import android.content.Context
import android.graphics.Typeface
import androidx.compose.ui.text.font.AndroidFont
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontLoadingStrategy
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

fun Font(googleFont: GoogleFont, fontProvider: GoogleFont.Provider, weight: FontWeight): Font =
    GoogleAssetFont(googleFont.name, weight)

private class GoogleAssetFont(
    val name: String,
    override val weight: FontWeight,
) : AndroidFont(FontLoadingStrategy.OptionalLocal, AssetTypefaceLoader, FontVariation.Settings()) {
    override val style: FontStyle = FontStyle.Normal
}

private object AssetTypefaceLoader : AndroidFont.TypefaceLoader {
    override fun loadBlocking(context: Context, font: AndroidFont): Typeface? =
        runCatching { Typeface.createFromAsset(context.assets, "fonts/${(font as GoogleAssetFont).name}.ttf") }.getOrNull()

    override suspend fun awaitLoad(context: Context, font: AndroidFont): Typeface? = loadBlocking(context, font)
}
