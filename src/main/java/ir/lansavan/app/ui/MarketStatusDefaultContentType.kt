/*
 * A content-type function that gives every item the same null content type.
 */
package ir.lansavan.app.ui

object MarketStatusDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
