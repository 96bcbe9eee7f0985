package ir.lansavan.app.ui

/**
 * Ignores its argument and returns null for every input, including null.
 */
object MarketStatusDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
