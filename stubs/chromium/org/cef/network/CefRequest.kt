// STAND-IN for Chromium (JCEF) with no JavaScript engine. Built only with -Dchromium.stand-in.
package org.cef.network

/** A navigation request for [url]. */
class CefRequest internal constructor(val url: String) {
    enum class TransitionType { TT_EXPLICIT }
}
