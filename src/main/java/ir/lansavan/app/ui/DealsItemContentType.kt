/*
 * Adapts a per-item content-type function into a lookup by list index over items.
 */
package ir.lansavan.app.ui

class DealsItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
