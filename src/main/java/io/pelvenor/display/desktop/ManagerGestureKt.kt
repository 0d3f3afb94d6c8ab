package io.pelvenor.display.desktop

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Declared once at file level, so every class in this package shares this logger under the
 * ManagerGesture name.
 */
internal val log: Logger = LoggerFactory.getLogger("io.pelvenor.display.desktop.ManagerGesture")
