/*
 * Maps a reference's definition locations, fetched before this object was built, into target
 * symbols without another server request. resolveReference finds the server configuration, then
 * blocks cancellably while mapLocationsToTargetSymbols maps each location. That mapping must run
 * on a background thread that holds read access. A location is dropped unless both its document
 * and PSI file can be found. Its range is converted using the configuration's position encoding.
 */
package dev.j_a.ide.lsp.features.references.symbol

import com.intellij.model.Symbol
import com.intellij.model.psi.PsiSymbolReference
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.util.concurrency.ThreadingAssertions

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.features.definition.DocumentUriRange
import dev.j_a.ide.lsp.api.psi.LanguageServerPSI
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange

import kotlinx.coroutines.ensureActive

import org.eclipse.lsp4j.Range

import kotlin.coroutines.coroutineContext

/**
 * A [PsiSymbolReference] with already known definition locations.
 *
 * Resolving this reference maps the definition locations to [LanguageServerTargetSymbol]s
 * (see [resolveReference]).
 */
internal data class LanguageServerSymbolReference(
    val project: Project,
    val configurationId: LanguageServerConfigurationId,
    private val sourceElement: PsiElement,
    private val rangeInSourceElement: TextRange,
    private val definitions: List<DocumentUriRange>,
) : PsiSymbolReference {

    override fun getElement(): PsiElement = sourceElement

    override fun getRangeInElement(): TextRange = rangeInSourceElement

    // target locations were loaded at this class instantiation, so they can be mapped locally
    override fun resolveReference(): Collection<Symbol> {
        // If the configuration can no longer be found for the project, the reference resolves to
        // an empty list instead of failing.
        val configuration = configurationId.find(project) ?: return emptyList()
        return runBlockingCancellable {
            mapLocationsToTargetSymbols(project, configuration, definitions)
        }
    }

    private suspend fun mapLocationsToTargetSymbols(
        project: Project,
        serverConfiguration: LanguageServerConfiguration<*>,
        locations: List<DocumentUriRange>
    ): List<LanguageServerTargetSymbol> {
        // These checks run before any location is mapped, so resolveReference itself must be
        // called on a background thread inside a read action, because it takes no read lock of its
        // own.
        ThreadingAssertions.assertBackgroundThread()
        ThreadingAssertions.assertReadAccess()

        return locations.mapNotNull { location ->
            // cancellation is checked before each iteration
            coroutineContext.ensureActive()
            mapToTargetSymbol(project, serverConfiguration, location.documentUri, location.range)
        }
    }

    private fun mapToTargetSymbol(
        project: Project,
        configuration: LanguageServerConfiguration<*>,
        targetUri: DocumentUri,
        targetRange: Range
    ): LanguageServerTargetSymbol? {
        val document = targetUri.findDocument(project) ?: return null

        val targetFile = targetUri.findPsiFile(project) ?: return null

        // The server range is counted in the configuration's position encoding, so the same Range
        // can give different offsets under different encodings.
        val range = rangeToTextRange(configuration.positionEncoding, document, targetRange)

        // if the target range has no text, the name and type are taken from the name identifier element at the range
        var id = document.getText(range)
        var type: String? = null
        // Single-element files skip this lookup and keep the empty id. For example, a range whose
        // start equals its end gives an empty id here, and the syntax support then supplies both
        // id and type. If it finds no element, or the element has no text, id stays empty and type
        // stays null.
        if (id.isEmpty() && !LanguageServerPSI.isSingleElementFile(targetFile)) {
            val syntaxSupport = configuration.descriptor.clientCustomization.languageSyntaxSupport
            val definition = syntaxSupport.findNameIdentifierElement(targetFile, range)
            if (definition != null && definition.textLength > 0) {
                id = syntaxSupport.findElementDefinitionName(definition)
                type = syntaxSupport.elementTypeDisplayName(definition)
            }
        }

        return LanguageServerTargetSymbol.of(project, configuration.id, targetUri, range, id, type)
    }
}
