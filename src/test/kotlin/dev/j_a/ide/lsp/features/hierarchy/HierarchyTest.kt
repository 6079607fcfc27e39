/*
 * Checks call hierarchy, type hierarchy and Go to Super as triggered by their IDE actions.
 * `withFiles` opens the first file, starts the server and waits for its diagnostics before running
 * a test. `hierarchy` moves the caret, presses the action's shortcut and reads three levels of the
 * browser that is then shown. `goToSuper` reads where the selected editor ends up. A choice popup
 * is answered through `JBPopupFactory.answer`, which is cleared after each test.
 */
package dev.j_a.ide.lsp.features.hierarchy

import com.intellij.ide.hierarchy.CallHierarchyBrowserBase.Companion.getCalleeType
import com.intellij.ide.hierarchy.CallHierarchyBrowserBase.Companion.getCallerType
import com.intellij.ide.hierarchy.HierarchyBrowserBaseEx
import com.intellij.ide.hierarchy.HierarchyBrowserManager
import com.intellij.ide.hierarchy.TypeHierarchyBrowserBase.Companion.getSubtypesHierarchyType
import com.intellij.ide.hierarchy.TypeHierarchyBrowserBase.Companion.getSupertypesHierarchyType
import com.intellij.ide.hierarchy.TypeHierarchyBrowserBase.Companion.getTypeHierarchyType
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ui.popup.JBPopupFactory
import dev.j_a.ide.lsp.example.hierarchyView
import dev.j_a.ide.lsp.testing.TestIde
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Call hierarchy (typescript-language-server), type hierarchy and go to super (clangd), as the user opens them at the caret. */
class HierarchyTest {
    @AfterEach
    fun noAnswer() {
        // Clears the preset popup answer so it cannot pick an item in a later test.
        JBPopupFactory.answer = null
    }

    @Test
    fun `J33 call hierarchy shows the callers and the callees`() = withFiles(mapOf("calls.ts" to CALLS, "tsconfig.json" to "{}")) { ide ->
        val at = CALLS.indexOf("sumOfSquares")
        assertEquals(
            listOf("sumOfSquares  calls.ts:4 (Function)", "  total  Report  calls.ts:8 (Method)", "    calls.ts  calls.ts:1 (Module)"),
            ide.hierarchy("CallHierarchy", "calls.ts", at, getCallerType()),
        )
        assertEquals(
            listOf("sumOfSquares  calls.ts:4 (Function)", "  reduce  lib.es5.d.ts:1488 (Method)", "  square  calls.ts:1 (Function)"),
            ide.hierarchy("CallHierarchy", "calls.ts", at, getCalleeType()),
        )
    }

    @Test
    fun `a call already on the path is shown without its calls`() = withFiles(mapOf("calls.ts" to CALLS, "tsconfig.json" to "{}")) { ide ->
        val fact = "fact  calls.ts:2 (Function)"
        // `fact` calls itself, so it appears again at each of the three levels read.
        assertEquals(listOf(fact, "  $fact", "    $fact"), ide.hierarchy("CallHierarchy", "calls.ts", CALLS.indexOf("fact"), getCalleeType()))
    }

    @Test
    fun `J34 type hierarchy shows the supertypes and the subtypes`() = withFiles(mapOf("shapes.cpp" to SHAPES)) { ide ->
        val at = SHAPES.indexOf("Square")
        assertEquals(
            listOf("Square  shapes.cpp:3 (Class)", "  Shape  shapes.cpp:2 (Class)", "  Named  shapes.cpp:1 (Class)"),
            ide.hierarchy("TypeHierarchy", "shapes.cpp", at, getSupertypesHierarchyType()),
        )
        assertEquals(listOf("Square  shapes.cpp:3 (Class)", "  Cube  shapes.cpp:4 (Class)"), ide.hierarchy("TypeHierarchy", "shapes.cpp", at, getSubtypesHierarchyType()))
    }

    @Test
    fun `the type hierarchy shows a chain of single supertypes from the topmost down`() =
        withFiles(mapOf("chain.cpp" to "struct A {};\nstruct B : A {};\nstruct C : B {};\n")) { ide ->
            assertEquals(
                listOf("A  chain.cpp:1 (Class)", "  B  chain.cpp:2 (Class)", "    C  chain.cpp:3 (Class)"),
                ide.hierarchy("TypeHierarchy", "chain.cpp", 37, getTypeHierarchyType()),
            )
        }

    @Test
    fun `an element the server has no item for shows as unavailable`() = withFiles(mapOf("shapes.cpp" to SHAPES)) { ide ->
        val unavailable = listOf("The server has no hierarchy for this element (ErrorIntroduction)")
        // The offset is the literal in `double side = 1;`, which has no type hierarchy item.
        assertEquals(unavailable, ide.hierarchy("TypeHierarchy", "shapes.cpp", SHAPES.indexOf("1;"), getSupertypesHierarchyType()))
    }

    @Test
    fun `J13 go to super goes to the supertype`() = withFiles(mapOf("shapes.cpp" to SHAPES)) { ide ->
        assertEquals("shapes.cpp ${SHAPES.indexOf("Square")}", ide.goToSuper(SHAPES.indexOf("Cube")))
    }

    @Test
    fun `several supertypes become a choice`() = withFiles(mapOf("shapes.cpp" to SHAPES)) { ide ->
        JBPopupFactory.answer = listOf("Named")
        assertEquals("shapes.cpp ${SHAPES.indexOf("Named")}", ide.goToSuper(SHAPES.indexOf("Square")))
    }

    /** Opens the hierarchy of [actionId] with the caret at [offset] of [name] and reads its [view]. */
    private fun TestIde.hierarchy(actionId: String, name: String, offset: Int, view: String): List<String> {
        val editor = open(name)
        editor.caretModel.moveToOffset(offset)
        ActionManager.getInstance().pressShortcutOf(actionId, editor)
        // The browser shown after the action, read three levels deep in the given view.
        return hierarchyView(HierarchyBrowserManager.getInstance(project).shownBrowser as HierarchyBrowserBaseEx, view, 3)
    }

    /** Presses Go to Super with the caret at [offset] of `shapes.cpp`; the file and caret offset of the editor then. */
    private fun TestIde.goToSuper(offset: Int): String {
        val editor = open("shapes.cpp")
        editor.caretModel.moveToOffset(offset)
        ActionManager.getInstance().pressShortcutOf("GotoSuperMethod", editor)
        // The editor selected after navigation, which may be a different file from the one the
        // action was pressed in.
        val shown = FileEditorManager.getInstance(project).selectedTextEditor!!
        return "${shown.virtualFile!!.name} ${shown.caretModel.offset}"
    }

    /** The IDE on [files] (their first file open), once the server has that file. */
    private fun withFiles(files: Map<String, String>, test: (TestIde) -> Unit) = TestIde(files).use { ide ->
        val name = files.keys.first()
        ide.open(name)
        ide.server()
        ide.assertDiagnostics(name)
        test(ide)
    }

    companion object {
        /**
         * Line numbers in the expected labels count lines of this text after `trimIndent`.
         */
        val CALLS = """
            export function square(x: number): number { return x * x; }
            function fact(n: number): number { return n <= 1 ? 1 : n * fact(n - 1); }

            export function sumOfSquares(values: number[]): number {
                return values.reduce((sum, v) => sum + square(v), 0);
            }
            export class Report {
                total(values: number[]): string { return "total " + sumOfSquares(values); }
            }
            console.log(new Report().total([1, 2]), fact(3));
        """.trimIndent()
        /**
         * `Square` derives from both `Shape` and `Named`, and `Cube` derives from `Square`, which
         * makes both a multi-supertype case and a single-supertype case.
         */
        val SHAPES = """
            struct Named { virtual const char *name() const = 0; };
            struct Shape { virtual double area() const = 0; };
            struct Square : Shape, Named { double side = 1; double area() const override { return side * side; } const char *name() const override { return "square"; } };
            struct Cube : Square { double volume() const { return area() * side; } };
        """.trimIndent()
    }
}
