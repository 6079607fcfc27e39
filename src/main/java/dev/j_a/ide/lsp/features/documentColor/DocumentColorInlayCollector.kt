package dev.j_a.ide.lsp.features.documentColor

import org.eclipse.lsp4j.Color as LspColor
import java.awt.Color

/**
 * LSP components are doubles in 0..1, the range the float AWT constructor takes.
 */
internal fun LspColor.asJavaColor() =
    Color(red.toFloat(), green.toFloat(), blue.toFloat(), alpha.toFloat())

/**
 * AWT components are ints in 0..255, so 255 becomes 1.0 and 51 becomes 0.2.
 */
internal fun Color.toLspColor() =
    LspColor(red / 255.0, green / 255.0, blue / 255.0, alpha / 255.0)
