/*
 * Holds one phone choice: brand, model, optional variant details, a custom name and query text.
 */
package ir.lansavan.app.ui

/**
 * Every field has a default, so PhonePick() gives an empty pick with null optional fields.
 */
internal data class PhonePick(
    val brandId: String = "",
    val brandSlug: String = "",
    val brandName: String = "",
    val modelId: String = "",
    val modelName: String = "",
    val variantId: String? = null,
    val storageGb: Int? = null,
    val colorName: String? = null,
    val network: String? = null,
    val customName: String = "",
    val colorValue: String? = null,
    val colorLabel: String? = null,
    val variantName: String? = null,
    val query: String = "",
)
