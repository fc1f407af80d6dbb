// Stand-in for androidx.compose.ui.text.googlefonts.GoogleFont (artifact ui-text-google-fonts, which
// is not available here): only the members ui/theme/CardTypography.kt uses. The provider is kept
// but never asked; Font(...) in Font.kt loads the family from the app's assets instead.
package androidx.compose.ui.text.googlefonts

import androidx.annotation.ArrayRes

/** A Google Fonts family, by its name (e.g. "Outfit"). */
class GoogleFont(val name: String) {

    /** The downloadable-fonts provider the real library would query. */
    class Provider(
        val providerAuthority: String,
        val providerPackage: String,
        @ArrayRes val certificates: Int,
    )
}
