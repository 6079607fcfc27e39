package dev.j_a.ide.lsp.features.references.symbol

import com.intellij.navigation.NavigatableSymbol
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.platform.backend.navigation.NavigationRequest
import com.intellij.platform.backend.navigation.NavigationTarget
import com.intellij.platform.backend.presentation.TargetPresentation
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.impl.psi.LanguageServerTargetPresentation

/**
 * A symbol a server knows of: the text at a range of a document. The IDE navigates to it by opening the document at
 * the start of the range.
 */
interface LanguageServerSymbol : NavigatableSymbol {
    val project: Project
    val configurationId: LanguageServerConfigurationId
    val documentUri: DocumentUri
    val documentTextRange: TextRange
    val symbolText: String

    /**
     * The project parameter shadows the project property, so navigation uses the project passed
     * in.
     */
    override fun getNavigationTargets(project: Project): Collection<NavigationTarget> = listOf(object : NavigationTarget {
        override fun computePresentation(): TargetPresentation = LanguageServerTargetPresentation.of(this@LanguageServerSymbol)

        // A URI with no local file gives no navigation request, so the target still has a
        // presentation but nothing to open.
        override fun navigationRequest(): NavigationRequest? = documentUri.findLocalFile()?.let {
            NavigationRequest.sourceNavigationRequest(project, it, documentTextRange.startOffset, documentTextRange)
        }
    })
}
