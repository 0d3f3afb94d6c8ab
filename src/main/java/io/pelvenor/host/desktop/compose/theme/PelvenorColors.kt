package io.pelvenor.host.desktop.compose.theme

import androidx.compose.ui.graphics.Color

/** Dark colours of the manager overlay, from the update banners' green palette. */
object PelvenorColors {
    val bg = Color(0xFF101A0F)
    val text = Color(0xFFE0E0E0)
    val textMuted = Color(0xFF9E9E9E)
    val surface = Color(0xFF1A2A18)
    val focus = Color(0xFF4CAF50)
    val actionSecondaryBorder = Color(0xFF2D5C2A)
}
