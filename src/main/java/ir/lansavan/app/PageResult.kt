package ir.lansavan.app

import kotlinx.serialization.json.JsonObject

/** نتیجهٔ یک صفحه از API صفحه‌بندی‌شده. */
data class PageResult(
    val items: List<JsonObject>,
    val page: Int = 1,
    val pageSize: Int = items.size,
    /** تعداد کل (با همان فیلتر). */
    val total: Int = items.size,
    /** تعداد کل صفحات. */
    val totalPages: Int = 1,
) {
    /** آیا صفحهٔ بعدی وجود دارد؟ */
    val hasMore: Boolean get() = page < totalPages
}
