package io.pelvenor.host.desktop

import java.awt.GraphicsConfiguration
import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment
import kotlinx.serialization.Serializable

/** Identifies a screen well enough to find it again: AWT's device id and the screen's bounds. */
@Serializable
data class ScreenKey(val idString: String, val x: Int, val y: Int, val width: Int, val height: Int)

/** A screen on offer in the manager overlay; [toString] gives the [label] the menu shows. */
data class ScreenChoice(val key: ScreenKey, val label: String) {
    override fun toString(): String = label
}

/** A resolved screen; [config] is the device's default configuration, whose bounds place the window. */
class PlacedScreen(val config: GraphicsConfiguration)

/** Finds screens by [ScreenKey] and lists the screens on offer. */
object ScreenPlacement {
    private fun devices(): List<GraphicsDevice> =
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.toList()

    private fun keyOf(device: GraphicsDevice): ScreenKey {
        val b = device.defaultConfiguration.bounds
        // Bounds are part of the key, so a screen that moves or changes resolution no longer
        // matches, and resolve falls back to the primary.
        return ScreenKey(device.iDstring, b.x, b.y, b.width, b.height)
    }

    /** The screen [key] names, else the primary screen. */
    fun resolve(key: ScreenKey?): PlacedScreen {
        // A null key matches no device, since keyOf never returns null, so it gives the primary.
        val device = devices().firstOrNull { keyOf(it) == key }
            ?: GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
        return PlacedScreen(device.defaultConfiguration)
    }

    /** Every screen now attached, labelled with its number, size and position. */
    fun choices(): List<ScreenChoice> = devices().mapIndexed { i, device ->
        val k = keyOf(device)
        // Numbers follow AWT's device order at this call; the key is saved, not the number.
        ScreenChoice(k, "Screen ${i + 1}: ${k.width}×${k.height} at ${k.x},${k.y}")
    }
}
