// STAND-IN for Chromium (JCEF) with no JavaScript engine. Built only with -Dchromium.stand-in.
package org.cef.callback

/** The answer to one page query. */
interface CefQueryCallback {
    fun success(response: String)

    fun failure(error_code: Int, error_message: String)
}
