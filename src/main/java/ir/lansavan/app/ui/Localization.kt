@file:JvmName("LansavanUiKt")

package ir.lansavan.app.ui

/** Pick the localized string. Reads [LansavanUi.revision] so composables
 * recompose when the user switches language. */
fun t(fa: String, en: String): String {
    // This read makes callers recompose on every bump(), not only on locale changes.
    @Suppress("UNUSED_VARIABLE") val rev = LansavanUi.revision
    return if (LansavanUi.isFa) fa else en
}
