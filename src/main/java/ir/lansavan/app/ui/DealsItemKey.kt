/*
 * Adapts a per-item key function into a lookup by list index over items.
 */
package ir.lansavan.app.ui

class DealsItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
