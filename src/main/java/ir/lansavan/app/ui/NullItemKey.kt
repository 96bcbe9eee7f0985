/*
 * Key function that returns null for every input item.
 */
package ir.lansavan.app.ui

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
