package io.pelvenor.display.desktop

import io.pelvenor.host.desktop.SharedDesktopPaths
import java.io.File

/** The saved screen choice. */
val screenKeyFile: File = File(SharedDesktopPaths.getAppDir(), "display-screen-key")

/** The backend URL override set in the manager overlay. */
val backendOverrideFile: File = File(SharedDesktopPaths.getAppDir(), "display-backend-override")

/** The device token from pairing. */
val deviceTokenFile: File = File(SharedDesktopPaths.getAppDir(), "display-device-token")
