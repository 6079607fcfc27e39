package dev.j_a.ide.lsp.api.features.definition

import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.psi.NamedLanguageServerFakePsiElement
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.impl.cache.LanguageServerCacheManager
import dev.j_a.ide.lsp.lsp4j.Ranges
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/** The definitions the servers report (`textDocument/definition`), for Go to Declaration and the references of a file. */
@Service
class LanguageServerDefinitionService {
    /** The definitions of the element at [offset] of [file] ([sourceElement] where known), as elements of their files. */
    suspend fun findTargetElements(project: Project, document: Document, offset: Int, file: PsiFile, sourceElement: PsiElement?): Collection<PsiElement> {
        // A file without a virtual file has no URI to send, so it has no definitions.
        val virtualFile = file.virtualFile ?: return emptyList()
        val documentUri = DocumentUri.of(virtualFile)
        val configurations = LanguageServerManager.getInstance(project).findServerConfigurations {
            it.isSupported(virtualFile, ServerFeatures.TextDocument.goToDefinition, ClientFeatures.TextDocument.goToDefinition)
        }
        // Each server answers in its own position encoding, so the offset is converted per server;
        // the answers of all servers are joined.
        return configurations.flatMap { configuration ->
            val encoding = configuration.positionEncoding
            // The conversion reads the document under a read action that ends before the request
            // is sent.
            val (position, sourceRange) = readAction {
                encoding.offsetToPosition(document, offset) to sourceElement?.let { encoding.textRangeToRange(document, it.textRange) }
            }
            // Without a source element the source range is empty at the caret, so only a
            // definition around the caret is left out.
            val definitions = loadDefinitionRanges(project, configuration, documentUri, position, sourceRange ?: Range(position, position), false)
            // Targets in files that cannot be found are dropped.
            readAction { definitions.orEmpty().mapNotNull { NamedLanguageServerFakePsiElement.of(project, encoding, it.documentUri, it.range) } }
        }
    }

    /**
     * The definitions [configuration] reports at [position] of [documentUri], leaving out the source element itself
     * ([sourceFileElementRange]): a declaration has none. Null when the server answers nothing. With [reuseSlowOperation]
     * an answer the server gave since its documents last changed is taken again.
     */
    suspend fun loadDefinitionRanges(
        project: Project,
        configuration: LanguageServerConfiguration<*>,
        documentUri: DocumentUri,
        position: Position,
        sourceFileElementRange: Range,
        reuseSlowOperation: Boolean,
    ): List<DocumentUriRange>? {
        val request = suspend { configuration.sendRequestAsync { it.textDocumentService.definition(DefinitionParams(documentUri.asIdentifier(), position)) } }
        val result = if (reuseSlowOperation) {
            // The cache key is the method, document and position, so another position in the same
            // document is a separate entry.
            LanguageServerCacheManager.cached(project, configuration, LanguageServerCacheManager.key("definition", documentUri, position), request)
        } else {
            request()
        } ?: return null
        // a link's selection range is the name of the definition
        val definitions = if (result.isLeft) {
            result.left.map { DocumentUriRange(DocumentUri.of(it.uri), it.range) }
        } else {
            result.right.map { DocumentUriRange(DocumentUri.of(it.targetUri), it.targetSelectionRange) }
        }
        // Only the source's own document is filtered: a definition there that contains the start
        // of the source range is taken to be the element itself.
        return definitions.filterNot { it.documentUri == documentUri && Ranges.contains(it.range, sourceFileElementRange.start) }
    }

    companion object {
        @JvmStatic
        fun getInstance(): LanguageServerDefinitionService = service()
    }
}
