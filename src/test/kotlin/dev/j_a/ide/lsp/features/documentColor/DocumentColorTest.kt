/*
 * Checks colour swatches built from a CSS server's document colours, and the conversion between
 * LSP colours in fractions from 0 to 1 and AWT colours in bytes from 0 to 255. The first test
 * waits for text sync, finds the one inlay from "Colors", sets the colour chooser's answer to
 * green, clicks the swatch, and waits for the colour's text to be rewritten.
 */
package dev.j_a.ide.lsp.features.documentColor

import com.intellij.ui.ColorChooserService
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.documentSynchronization.TextSync
import dev.j_a.ide.lsp.testing.TestIde
import dev.j_a.ide.lsp.testing.await
import java.awt.Color
import org.eclipse.lsp4j.Color as LspColor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DocumentColorTest {
    @Test
    fun `J30 a colour gets a swatch, and the colour picked for it is written as the server presents it`() =
        TestIde(mapOf("a.css" to "a { color: #ff0000; }\n")).use { ide ->
            val editor = ide.open("a.css")
            await { true.takeIf { TextSync.isManaged(ide.server(), DocumentUri.of(ide.file("a.css"))) } }
            val swatch = await { ide.inlays(editor).singleOrNull { it.source == "Colors" } }
            // "a { color: " is 11 characters, so the swatch sits on the "#" of "#ff0000".
            assertEquals(11 to "ColorInlayPresentation(color=java.awt.Color[r=255,g=0,b=0])", swatch.offset to swatch.text)

            ColorChooserService.answer = Color(0, 255, 0)
            swatch.click(0)
            // Waits for the rewrite, because it lands after the click returns.
            await { editor.document.text.takeIf { it != "a { color: #ff0000; }\n" } }
            assertEquals("a { color: rgb(0, 255, 0); }\n", editor.document.text)
        }

    @Test
    fun `colour components are converted between the server's fractions and the IDE's bytes`() {
        val lsp = Color(51, 102, 255, 128).toLspColor()
        // 51/255 is 0.2, 102/255 is 0.4 and 255/255 is 1.0, and alpha stays the fraction 128/255.
        assertEquals(listOf(0.2, 0.4, 1.0, 128 / 255.0), listOf(lsp.red, lsp.green, lsp.blue, lsp.alpha))
        assertEquals(Color(51, 102, 255, 128), lsp.asJavaColor())
        // 0.5 times 255 is 127.5, which is expected to come out as 128.
        assertEquals(Color(0, 128, 255, 255), LspColor(0.0, 0.5, 1.0, 1.0).asJavaColor())
    }
}
