/*
 * Checks navigation driven through action shortcuts in two TypeScript files, where the server's
 * answers decide where the caret lands. withShapes opens main.ts, starts the server and waits
 * until main.ts is checked against an empty list of expected diagnostics before it runs a test.
 * The press helper puts the caret at an offset, presses the shortcut and reports the selected
 * editor's file name and caret offset, so every result reads "file offset". The popup answer on
 * JBPopupFactory chooses an entry when navigation offers a choice, and it is cleared before each
 * test.
 */
package dev.j_a.ide.lsp.features.definition

import com.intellij.codeInsight.navigation.actions.TypeDeclarationPlaceAwareProvider
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.psi.PsiManager
import dev.j_a.ide.lsp.testing.TestIde
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Go to declaration, type definition and implementation, as the user presses their shortcuts in a TypeScript file. */
class NavigationTest {
    @BeforeEach
    fun noAnswer() {
        // Clearing the answer keeps a choice set by one test from reaching the next.
        JBPopupFactory.answer = null
    }

    @Test
    fun `J10 go to declaration opens the file of the definition`() = withShapes { ide ->
        assertEquals("shapes.ts " + SHAPES.indexOf("Square"), ide.press("GotoDeclaration", "main.ts", MAIN.indexOf("Square(2)")))
    }

    @Test
    fun `J11 go to type definition jumps to the type of a variable, which the type declaration provider gives too`() = withShapes { ide ->
        val offset = MAIN.indexOf("shape.area")
        assertEquals("shapes.ts " + SHAPES.indexOf("Shape"), ide.press("GotoTypeDeclaration", "main.ts", offset))
        // where the file has PSI, the IDE asks the provider under a read action; the target is named as the source
        val editor = ide.open("main.ts")
        // findElementAt returns the PSI leaf at the caret, which is the element the provider is
        // asked about.
        val element = PsiManager.getInstance(ide.project).findFile(ide.file("main.ts"))!!.findElementAt(offset)!!
        // Extension lookups and PSI access go through a read action, as they would in the IDE.
        val declarations = runReadAction {
            ExtensionPointName<TypeDeclarationPlaceAwareProvider>("com.intellij.typeDeclarationProvider").extensionList
                .flatMap { it.getSymbolTypeDeclarations(element, editor, offset).orEmpty().toList() }
        }
        assertEquals(listOf("shapes.ts ${SHAPES.indexOf("Shape")} shape"), declarations.map { "${it!!.containingFile.name} ${it.textOffset} $it" })
    }

    @Test
    fun `J12 several implementations become a choice`() = withShapes { ide ->
        JBPopupFactory.answer = listOf("Circle")
        // The caret sits on the first "Shape" in shapes.ts, which is the interface name.
        assertEquals("shapes.ts " + SHAPES.indexOf("Circle"), ide.press("GotoImplementation", "shapes.ts", SHAPES.indexOf("Shape")))
    }

    @Test
    fun `no definition, or only the declaration itself, navigates nowhere`() = withShapes { ide ->
        val literal = MAIN.indexOf("2)")
        assertEquals("main.ts $literal", ide.press("GotoDeclaration", "main.ts", literal))
        // The caret is on Circle's own declaration, which is the only result, so nothing moves.
        val declaration = SHAPES.indexOf("Circle")
        assertEquals("shapes.ts $declaration", ide.press("GotoDeclaration", "shapes.ts", declaration))
    }

    /** Presses the shortcut of [actionId] with the caret at [offset] of [name]; the file and caret offset of the editor then. */
    private fun TestIde.press(actionId: String, name: String, offset: Int): String {
        val editor = open(name)
        editor.caretModel.moveToOffset(offset)
        ActionManager.getInstance().pressShortcutOf(actionId, editor)
        // Navigation may open another file, so the result is read from the selected editor rather
        // than the one the caret was placed in.
        val shown: Editor = FileEditorManager.getInstance(project).selectedTextEditor!!
        return "${shown.virtualFile!!.name} ${shown.caretModel.offset}"
    }

    private fun withShapes(test: (TestIde) -> Unit) = TestIde(FILES).use { ide ->
        ide.open("main.ts")
        ide.server()
        ide.assertDiagnostics("main.ts")
        test(ide)
    }

    companion object {
        /**
         * trimIndent strips the indentation, so offsets found with indexOf match the file as
         * written.
         */
        val SHAPES = """
            export interface Shape { area(): number; }
            export class Square implements Shape { constructor(private side: number) {} area() { return this.side ** 2; } }
            export class Circle implements Shape { constructor(private radius: number) {} area() { return 3 * this.radius ** 2; } }
        """.trimIndent()
        val MAIN = """
            import { Shape, Square } from "./shapes";
            const shape: Shape = new Square(2);
            export function squareOf(side: number) { return side * side; }
            console.log(shape.area(), squareOf(3));
        """.trimIndent()
        val FILES = mapOf("shapes.ts" to SHAPES, "main.ts" to MAIN, "tsconfig.json" to "{}")
    }
}
