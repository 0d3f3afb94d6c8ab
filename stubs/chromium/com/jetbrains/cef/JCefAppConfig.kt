// STAND-IN for Chromium (JBR's JCEF) with no JavaScript engine. Built only with -Dchromium.stand-in.
package com.jetbrains.cef

import org.cef.CefSettings

/** JBR's start options for JCEF: default settings and no extra arguments. */
class JCefAppConfig private constructor() {
    val cefSettings = CefSettings()
    val appArgs: Array<String> = emptyArray()

    companion object {
        fun getInstance() = JCefAppConfig()
    }
}
