/*
 * Supplies IntelliJ symbol declarations at an offset inside a PSI element, based on the language
 * server configurations that support go-to-definition for the element's file. When
 * LanguageServerPSI.isRealPsiFile accepts the element, the first configuration whose client
 * customization both marks the offset as a definition candidate and reports the element as a
 * definition yields a single declaration covering the whole element. In every other case, each
 * candidate configuration that finds an element range contributes one declaration. Declarations
 * are lazy: a LanguageServerSourceSymbol is created only when getSymbol is called.
 */
package dev.j_a.ide.lsp.features.references.symbol

import com.intellij.model.Symbol
import com.intellij.model.psi.PsiSymbolDeclaration
import com.intellij.model.psi.PsiSymbolDeclarationProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.psi.LanguageServerPSI
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri

class LazyLanguageServerSymbolDeclarationProvider : PsiSymbolDeclarationProvider {
    override fun getDeclarations(element: PsiElement, offsetInElement: Int): Collection<PsiSymbolDeclaration> {
        // A negative offset yields no declarations.
        if (offsetInElement < 0) {
            return emptyList()
        }

        val project = element.project
        // Elements whose file has no backing virtual file cannot be mapped to a document URI, so
        // they produce nothing.
        val file = element.containingFile.virtualFile ?: return emptyList()
        val documentUri = DocumentUri.of(file)
        // A configuration is kept only if both the server-side and client-side go-to-definition
        // features are supported for this file.
        val configurations = LanguageServerManager.getInstance(project).findServerConfigurations { configuration ->
            configuration.isSupported(
                file,
                ServerFeatures.TextDocument.goToDefinition,
                ClientFeatures.TextDocument.goToDefinition
            )
        }

        if (configurations.isEmpty()) {
            return emptyList()
        }

        if (LanguageServerPSI.isRealPsiFile(element)) {
            // The return inside this inline forEach exits getDeclarations itself, so configuration
            // order decides which match wins and later matches are not checked.
            configurations.forEach {
                if (
                    it.descriptor.clientCustomization.navigationSupport.isDefinitionSymbolCandidate(
                        element,
                        offsetInElement
                    ) && it.descriptor.clientCustomization.languageSyntaxSupport.isDefinition(
                        element
                    )
                ) {
                    // The defaults apply here, so the range is the element's full textRange and
                    // the text is the element's own text.
                    return listOf(
                        LazyLanguageServerSymbolDeclaration(
                            project,
                            it.id,
                            documentUri!!,
                            element
                        )
                    )
                }
            }
        }

        // A configuration that rejects the offset or finds no range is dropped, and each remaining
        // configuration adds one declaration.
        return configurations.mapNotNull {
            if (!it.descriptor.clientCustomization.navigationSupport.isDefinitionSymbolCandidate(
                    element,
                    offsetInElement
                )
            ) {
                null
            } else {
                // The range is in file coordinates, which is why the symbol text is cut from the
                // containing file's text rather than from the element.
                it.descriptor.clientCustomization.languageSyntaxSupport.findElementRange(
                    element,
                    offsetInElement
                )?.let { range ->
                    LazyLanguageServerSymbolDeclaration(
                        project,
                        it.id,
                        documentUri!!,
                        element,
                        range,
                        range.substring(element.containingFile.text)
                    )
                }
            }
        }
    }

    /**
     * As a data class, two declarations are equal only when every constructor value matches,
     * including the element and the range.
     */
    private data class LazyLanguageServerSymbolDeclaration(
        val project: Project,
        val configurationId: LanguageServerConfigurationId,
        val documentUri: DocumentUri,
        private val _declaringElement: PsiElement,
        val symbolTextRange: TextRange = _declaringElement.textRange,
        val symbolText: String = _declaringElement.text,
    ) : PsiSymbolDeclaration {

        override fun getDeclaringElement(): PsiElement = _declaringElement

        /**
         * Turns the file-based range into one relative to the element; for example, an element
         * starting at 100 with symbol range 104..110 gives 4..10.
         */
        override fun getRangeInDeclaringElement(): TextRange =
            symbolTextRange.shiftLeft(_declaringElement.textRange.startOffset)

        /**
         * A new symbol is built on every call, and it always has a null type name.
         */
        override fun getSymbol(): Symbol {
            return LanguageServerSourceSymbol(
                project,
                configurationId,
                documentUri,
                symbolTextRange,
                symbolText,
                null
            )
        }
    }
}
