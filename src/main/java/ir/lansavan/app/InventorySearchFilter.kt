package ir.lansavan.app

/** فیلتر جست‌وجوی پیشرفته. */
data class InventorySearchFilter(
    val q: String = "",
    val cityIds: List<String> = emptyList(),
    val condition: String? = null,             // null=همه
    val minPrice: Long? = null,
    val maxPrice: Long? = null,
    val storageGb: Int? = null,
    val warrantyType: String? = null,
    val registrationStatus: String? = null,
    val sort: String = "newest",
    val modelIds: List<String> = emptyList(),
)
