/*
 * Unchecked exception carrying a numeric status, an error code and a message.
 */
package ir.lansavan.app

class ApiException(val status: Int, val code: String, override val message: String) :
    RuntimeException(message)
