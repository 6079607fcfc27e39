/*
 * Tests code actions in a test IDE. The first test drives a real server through Alt+Enter: an
 * offered quick fix, an action whose command edits the document, and that action's options
 * submenu. The other two tests use a RecordingServer stub that records the requests it receives;
 * the tests read those requests back by type with server.next. The apply helper at the end finds
 * an offered action by its title and invokes it.
 */
package dev.j_a.ide.lsp.features.codeAction

import com.intellij.codeInsight.daemon.impl.ShowIntentionsPass
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionActionWithOptions
import com.intellij.codeInsight.intention.impl.ShowIntentionActionsHandler
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiManager
import dev.j_a.ide.lsp.testing.RecordingServer
import dev.j_a.ide.lsp.testing.TestIde
import dev.j_a.ide.lsp.testing.await
import dev.j_a.ide.lsp.testing.recordingIde
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionKind
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Test

class CodeActionsTest {
    @Test
    fun `J20 J21 Alt+Enter offers the server's quick fixes and code actions and applies them`() =
        TestIde(mapOf("a.ts" to "export const value = 1;\nfunction unused() {}\n")).use { ide ->
            val editor = ide.open("a.ts")
            ide.server()
            // takeIf turns an empty list into null, so await keeps waiting until highlights
            // appear.
            await { ide.highlights("a.ts").takeIf { it.isNotEmpty() } }
            editor.caretModel.moveToOffset(33)
            apply(ide, editor, "Remove unused declaration for: 'unused'")
            // Only the first line remains; trimEnd drops the trailing newline.
            assertEquals("export const value = 1;", editor.document.text.trimEnd())
            // Moves the caret onto "export" for the export conversion.
            editor.caretModel.moveToOffset(0)
            // the server makes this edit itself when the action's command runs
            val intention = apply(ide, editor, "Convert named export to default export") as IntentionActionWithOptions
            // The server applies this edit later, so the test waits until the text contains
            // "default".
            assertEquals("export default 1;", await { editor.document.text.trimEnd().takeIf { it.contains("default") } })
            // its submenu offers the settings of the server's intentions
            assertEquals(listOf("Edit Server Intention Settings"), intention.getOptions().map { it.getText() })
        }

    @Test
    fun `a quick fix is asked for by kind, and its command runs after its edit`() {
        val server = object : RecordingServer(features = { setCodeActionProvider(true) }) {
            // Answers every request with one quick fix. The fix carries both a workspace edit and
            // a command, so the test can check their order.
            override fun codeAction(params: CodeActionParams): CompletableFuture<List<Either<Command, CodeAction>>> {
                received += params
                val edit = WorkspaceEdit(mapOf(params.textDocument.uri to listOf(TextEdit(Range(Position(0, 0), Position(0, 3)), "ABC"))))
                val fix = CodeAction("Fix").apply { kind = CodeActionKind.QuickFix; this.edit = edit; command = Command("Then", "then") }
                return completedFuture(listOf(Either.forRight(fix)))
            }

            override fun executeCommand(params: ExecuteCommandParams): CompletableFuture<Any> {
                received += params
                return completedFuture(null)
            }
        }
        recordingIde(server).use { ide ->
            val diagnostic = Diagnostic(Range(Position(0, 0), Position(0, 3)), "wrong")
            // Publishes the diagnostic for the URI taken from the didOpen that the IDE sent.
            server.client.publishDiagnostics(PublishDiagnosticsParams(server.next<DidOpenTextDocumentParams>().textDocument.uri, listOf(diagnostic)))
            await { ide.highlights("a.txt").takeIf { it.isNotEmpty() } }
            val request = server.next<CodeActionParams>()
            // The request asks only for quick fixes and carries the published diagnostic.
            assertEquals(listOf(listOf(CodeActionKind.QuickFix), listOf(diagnostic)), listOf(request.context.only, request.context.diagnostics))
            apply(ide, ide.open("a.txt"), "Fix")
            // "ABC def" shows that the fix's edit was applied to the document.
            assertEquals("ABC def", ide.open("a.txt").document.text)
            // The didChange from the edit comes before executeCommand, which shows that the
            // command runs after the edit.
            server.next<DidChangeTextDocumentParams>()
            assertEquals("then", server.next<ExecuteCommandParams>().command)
        }
    }

    @Test
    fun `a code action request cancelled while pending ends the loading with the cancellation`() {
        val server = object : RecordingServer(features = { setCodeActionProvider(true) }) {
            // The returned future is never completed, so the request stays pending until it is
            // cancelled.
            override fun codeAction(params: CodeActionParams): CompletableFuture<List<Either<Command, CodeAction>>> =
                CompletableFuture<List<Either<Command, CodeAction>>>().also { received += params }
        }
        recordingIde(server).use { ide ->
            val file = runReadAction { PsiManager.getInstance(ide.project).findFile(ide.file("a.txt"))!! }
            var outcome: Result<Any>? = null
            val loading = CoroutineScope(Dispatchers.Default).launch {
                // runCatching also catches CancellationException, so outcome records how the
                // loading ended.
                outcome = runCatching { LanguageServerCodeActionCache.loadCodeActions(ide.project, file, 0) }
            }
            // Waits until the request has reached the server, so the cancellation happens while
            // the request is pending.
            server.next<CodeActionParams>()
            runBlocking { loading.cancelAndJoin() }
            assertInstanceOf(CancellationException::class.java, outcome!!.exceptionOrNull())
        }
    }
}

/** Chooses the action titled [title] among those Alt+Enter offers at the caret of [editor]; the action. */
private fun apply(ide: TestIde, editor: Editor, title: String): IntentionAction {
    val file = PsiManager.getInstance(ide.project).findFile(editor.virtualFile!!)!!
    ide.highlights(file.name)
    // Error fixes come before intentions, and first takes the earliest match with that title.
    val offered = ShowIntentionsPass.getActionsToShow(editor, file).let { it.errorFixesToShow + it.intentionsToShow }
    // Throws NoSuchElementException when no offered action has this title, which fails the test.
    val action: IntentionAction = offered.first { it.getText() == title }
    ShowIntentionActionsHandler.chooseActionAndInvoke(file, editor, action, title)
    return action
}
