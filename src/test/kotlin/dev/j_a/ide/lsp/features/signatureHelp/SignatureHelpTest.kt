/*
 * Tests parameter info. A real TypeScript server marks the active overload and its current
 * parameter. A recording server then checks how the hint follows the response: when the response
 * gives no active parameter, the active signature's own one is used, and the signature's own one
 * also wins over the response's. Each update of the hint sends the help it shows as context; a
 * null answer shows no hint at all. The server picks its answer from the caret's column and from
 * whether help is already shown.
 */
package dev.j_a.ide.lsp.features.signatureHelp

import com.intellij.codeInsight.hint.ShowParameterInfoHandler
import com.intellij.psi.PsiManager
import dev.j_a.ide.lsp.testing.RecordingDescriptor
import dev.j_a.ide.lsp.testing.RecordingServer
import dev.j_a.ide.lsp.testing.TestIde
import dev.j_a.ide.lsp.testing.TestSupport
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.ParameterInformation
import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureHelpContext
import org.eclipse.lsp4j.SignatureHelpParams
import org.eclipse.lsp4j.SignatureHelpTriggerKind
import org.eclipse.lsp4j.SignatureInformation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SignatureHelpTest {
    @Test
    fun `J32 parameter info shows the signatures offered, the active one and its current parameter marked`() {
        val text = "function pick(s: string): string;\nfunction pick(n: number, m: number): number;\nfunction pick(x: any, y?: any) { return y ?? x; }\npick(1, 2);\n"
        TestIde(mapOf("a.ts" to text)).use { ide ->
            val editor = ide.open("a.ts")
            ide.assertDiagnostics("a.ts")
            // The caret sits on the second argument of the call "pick(1, 2)".
            editor.caretModel.moveToOffset(text.lastIndexOf("2)"))
            val hint = ShowParameterInfoHandler.invoke(ide.project, editor, PsiManager.getInstance(ide.project).findFile(ide.file("a.ts"))!!)
            // '>' marks the active overload and <b> its current parameter; the implementation
            // signature is not listed.
            assertEquals(listOf("  pick(s: string): string", "> pick(n: number, <b>m: number</b>): number"), hint?.shown)
        }
    }

    @Test
    fun `the active signature and parameter come from the response, and an update sends the help shown`() {
        val two = SignatureInformation("f(a, b)", null as String?, listOf(ParameterInformation("a"), ParameterInformation("b")))
        // Only this signature carries its own active parameter, the third one.
        val three = SignatureInformation("f(a, b, c)", null as String?, listOf("a", "b", "c").map { ParameterInformation(it) }).apply { activeParameter = 2 }
        // Active signature 1 is three, with no active parameter in the response itself.
        val first = SignatureHelp(listOf(two, three), 1, null)
        val server = RecordingServer().apply {
            signatureHelp = { params ->
                val shown = params.context.activeSignatureHelp
                when {
                    // Column 0 gets no help at all.
                    params.position.character == 0 -> null
                    shown == null -> first
                    // Keeps the shown active signature but names parameter 0.
                    params.position.character < 5 -> SignatureHelp(listOf(two, three), shown.activeSignature, 0)
                    else -> SignatureHelp(listOf(two), 0, 0)
                }
            }
        }
        TestIde(mapOf("a.txt" to "f(x, y, z)"), TestSupport { listOf(RecordingDescriptor(it, server)) }).use { ide ->
            val editor = ide.open("a.txt")
            server.next<DidOpenTextDocumentParams>()
            val file = PsiManager.getInstance(ide.project).findFile(ide.file("a.txt"))!!
            // The caret is still at 0, so the server answers null and no hint opens.
            assertNull(ShowParameterInfoHandler.invoke(ide.project, editor, file))

            // the active signature's own parameter where the response has none
            editor.caretModel.moveToOffset(8)
            // At column 8 no help is shown yet, so the server answers first: signature three,
            // whose own parameter c is bold.
            val hint = ShowParameterInfoHandler.invoke(ide.project, editor, file)!!
            assertEquals(listOf("  f(a, b)", "> f(a, b, <b>c</b>)"), hint.shown)
            // Skips the request made with the caret at 0; the next one is from column 8.
            server.next<SignatureHelpParams>()
            assertEquals(SignatureHelpContext(SignatureHelpTriggerKind.Invoked, false), server.next<SignatureHelpParams>().context)

            // the caret moves: the request carries the help shown, the signature's own parameter wins over the response's
            editor.caretModel.moveToOffset(3)
            // At column 3 the server keeps signature three with parameter 0, but three's own
            // active parameter 2 still marks c.
            hint.updateComponent()
            assertEquals(listOf("  f(a, b)", "> f(a, b, <b>c</b>)"), hint.shown)
            val context = server.next<SignatureHelpParams>().context
            // The update is a content change, a retrigger, and carries the help the hint showed.
            assertEquals(listOf(SignatureHelpTriggerKind.ContentChange, true, first), listOf(context.triggerKind, context.isRetrigger, context.activeSignatureHelp))

            // other signatures there: the hint closes
            editor.caretModel.moveToOffset(9)
            // At column 9 the server answers with the single signature two.
            hint.updateComponent()
            assertNull(hint.shown)
        }
    }
}
