package dev.j_a.ide.lsp.features.workspaceSymbol

import com.intellij.navigation.ChooseByNameContributor
import com.intellij.navigation.ChooseByNameContributorEx2
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.indexing.FindSymbolParameters
import dev.j_a.ide.lsp.features.definition.NavigationTest
import dev.j_a.ide.lsp.testing.TestIde
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class WorkspaceSymbolTest {
    @Test
    fun `J19 go to class lists the types the server finds, go to symbol the other symbols`() = TestIde(NavigationTest.FILES).use { ide ->
        ide.open("main.ts")
        ide.server()
        ide.assertDiagnostics("main.ts")
        val parameters = FindSymbolParameters("square", "square", GlobalSearchScope.projectScope(ide.project))
        fun items(contributors: ExtensionPointName<ChooseByNameContributor>) = contributors.extensionList.filterIsInstance<ChooseByNameContributorEx2>()
            .flatMap { contributor -> mutableListOf<String>().also { items -> contributor.processElementsWithName("", { items += "${it.name} ${it.presentation.getLocationString()}"; true }, parameters) } }

        assertEquals(listOf("Square ${ide.folder.resolve("shapes.ts")}"), items(ChooseByNameContributor.CLASS_EP_NAME))
        assertEquals(listOf("squareOf ${ide.folder.resolve("main.ts")}"), items(ChooseByNameContributor.SYMBOL_EP_NAME))
    }
}
