package ir.lansavan.app.ui

/**
 * Ignores its argument and returns null for every input, including null.
 */
object MarketStatusDefaultKey1 : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
