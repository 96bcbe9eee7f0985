/*
 * Function that ignores its argument and always returns null, whatever it is given.
 */
package ir.lansavan.app.ui

private object MarketStatusPaneNull : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
