/*
 * Drives the language server status bar widget with a RecordingDescriptor server. It checks the
 * icon while the server runs, then a restart and a stop chosen from the widget's popup. Before
 * each click, JBPopupFactory.answer gives the popup choices in order: first the server's
 * descriptor text, then the action.
 */
package dev.j_a.ide.lsp.impl.statusBar

import com.intellij.icons.AllIcons
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.impl.status.EditorBasedStatusBarPopup
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.example.awaitState
import dev.j_a.ide.lsp.testing.RecordingDescriptor
import dev.j_a.ide.lsp.testing.TestIde
import dev.j_a.ide.lsp.testing.TestSupport
import dev.j_a.ide.lsp.testing.await
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class LanguageServerStatusBarWidgetTest {
    @Test
    fun `the widget shows the server's state and restarts and stops it from its popup`() =
        TestIde(mapOf("a.txt" to ""), TestSupport { listOf(RecordingDescriptor(it)) }).use { ide ->
            ide.open("a.txt")
            val first = ide.server()
            val statusBar = WindowManager.getInstance().getStatusBar(ide.project)!!
            val widget = statusBar.getWidget(LanguageServerStatusBarWidgetFactory().getId()) as EditorBasedStatusBarPopup
            assertEquals(AllIcons.General.InspectionsOK, widget.awaitState().icon)

            JBPopupFactory.answer = listOf(first.descriptor.toString(), "Restart")
            widget.click()
            // A restart replaces the configuration object, so a different object tells that the
            // restart has happened.
            await { ide.server().takeIf { it != first } }
            // the new server is announced once it is there
            runCatching { await { ide.events.takeIf { it.size >= 3 } } }
            assertEquals(listOf("started 1", "stopped", "started 1"), ide.events)

            JBPopupFactory.answer = listOf(first.descriptor.toString(), "Stop")
            widget.click()
            await { true.takeIf { LanguageServerManager.getInstance(ide.project).serverConfigurations().isEmpty() } }
            // With no server left, the widget shows no icon.
            assertNull(widget.awaitState().icon)
        }
}
