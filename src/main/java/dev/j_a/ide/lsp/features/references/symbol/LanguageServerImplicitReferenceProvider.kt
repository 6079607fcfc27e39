/*
 * Supplies an implicit symbol reference for a leaf element by asking language servers for
 * go-to-definition results at that offset. getImplicitReference keeps the server configurations
 * that support definitions for the file and enable implicit references for the element. Inside a
 * cancellable blocking coroutine, it then tries each configuration in turn. For each one,
 * resolveToDefinitions converts the file offset and element range to protocol positions under a
 * read action and loads the definition ranges. The first non-empty result becomes a
 * LanguageServerSymbolReference.
 */
package dev.j_a.ide.lsp.features.references.symbol

import com.intellij.model.psi.ImplicitReferenceProvider
import com.intellij.model.psi.PsiSymbolReference
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.features.definition.DocumentUriRange
import dev.j_a.ide.lsp.api.features.definition.LanguageServerDefinitionService
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.textRangeToRange
import kotlinx.coroutines.ensureActive

/**
 * Provides implicit references to language server features.
 */
internal class LanguageServerImplicitReferenceProvider : ImplicitReferenceProvider {
	override fun getImplicitReference(element: PsiElement, offsetInElement: Int): PsiSymbolReference? {
		// Must run off the UI thread with read access held, because it blocks while waiting on
		// server requests.
		ThreadingAssertions.assertBackgroundThread()
		ThreadingAssertions.assertReadAccess()

		// A negative offset cannot point inside the element, so it gets no reference.
		if (offsetInElement < 0) return null

		if (element !is LeafPsiElement) return null

		val project = element.project
		val virtualFile = element.containingFile.virtualFile ?: return null

		val configurations = LanguageServerManager
			.getInstance(project)
			.findServerConfigurations { configuration ->
				configuration
					.isSupported(
						file = virtualFile,
						serverFeature = ServerFeatures.TextDocument.goToDefinition,
						clientFeature = ClientFeatures.TextDocument.goToDefinition
					) &&
					configuration.descriptor.clientCustomization.navigationSupport
						.isImplicitReferencesEnabled(element, offsetInElement)
			}
		if (configurations.isEmpty()) return null

		return runBlockingCancellable {
			ensureActive()
			val sourceFileUri = DocumentUri.of(virtualFile)
			// This is the offset in file coordinates: an element starting at 100 with
			// offsetInElement 3 gives 103.
			val sourceFileOffset = element.textRange.startOffset + offsetInElement

			for (configuration in configurations) {
				ensureActive()
				// A configuration that finds no element range at this position is skipped, not
				// treated as a failure.
				val sourceFileElementRange = configuration.descriptor.clientCustomization.languageSyntaxSupport
					.findElementRange(element, offsetInElement)
					?: continue

				val definitionRanges = resolveToDefinitions(
					project,
					configuration,
					sourceFileUri,
					sourceFileOffset,
					sourceFileElementRange
				)

				// Just take the first result that we find
				if (!definitionRanges.isNullOrEmpty()) {
					// The range is stored relative to the element: a file range of 100..106 for an
					// element starting at 100 becomes 0..6.
					return@runBlockingCancellable LanguageServerSymbolReference(
						project = project,
						configurationId = configuration.id,
						sourceElement = element,
						rangeInSourceElement = sourceFileElementRange.shiftLeft(element.textRange.startOffset),
						definitions = definitionRanges
					)
				}
			}

			return@runBlockingCancellable null
		}
	}

	private suspend fun resolveToDefinitions(
		project: Project, configuration: LanguageServerConfiguration<*>,
		documentUri: DocumentUri,
		sourceFileOffset: Int,
		sourceFileElementRange: TextRange
	): List<DocumentUriRange>? {
		// Position conversion needs the document, so it runs under a read action. A missing
		// document returns null, and the caller moves on to the next configuration.
		val (sourceFilePosition, sourceFileRange) = readAction {
			val document: Document = documentUri.findDocument(project) ?: return@readAction null

			return@readAction Pair(
				configuration.positionEncoding.offsetToPosition(document, sourceFileOffset),
				configuration.positionEncoding.textRangeToRange(document, sourceFileElementRange)
			)
		} ?: return null

		return LanguageServerDefinitionService
			.getInstance()
			.loadDefinitionRanges(
				project = project,
				configuration = configuration,
				documentUri = documentUri,
				position = sourceFilePosition,
				sourceFileElementRange = sourceFileRange,
				reuseSlowOperation = true
			)
	}
}
