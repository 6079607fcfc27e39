/*
 * Turns folding ranges reported by language servers into IDE fold regions for one file.
 * buildFoldRegions picks every configured server that supports folding for the file and sends each
 * the same request inside a cancellable blocking call. It then merges the replies into one list.
 * createFoldingDescriptor maps each range's line and character positions to document offsets
 * through that server's position encoding and drops ranges that are empty or outside the root.
 * Placeholder text and collapse state are set per range by the server's folding support.
 */
package dev.j_a.ide.lsp.features.folding

import com.intellij.codeInsight.folding.CodeFoldingSettings
import com.intellij.lang.ASTNode
import com.intellij.lang.folding.FoldingBuilderEx
import com.intellij.lang.folding.FoldingDescriptor
import com.intellij.openapi.editor.Document
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import java.util.concurrent.CancellationException
import org.eclipse.lsp4j.FoldingRange
import org.eclipse.lsp4j.FoldingRangeRequestParams

class LanguageServerFoldingBuilder : FoldingBuilderEx(), DumbAware {

    override fun buildFoldRegions(
        root: PsiElement,
        document: Document,
        quick: Boolean
    ): Array<FoldingDescriptor> {
        // Quick passes get no regions, since every region here needs a server round trip.
        if (quick) return emptyArray()
        // The method blocks on server replies, so it must run on a background thread holding read
        // access.
        ThreadingAssertions.assertReadAccess()
        ThreadingAssertions.assertBackgroundThread()

        val containingFile = root.containingFile
        val project = containingFile.project
        val virtualFile = containingFile.virtualFile
        val serverSpecs =
            LanguageServerManager.getInstance(project)
                .findServerConfigurations { serverSpec ->
                    serverSpec.isSupported(
                        virtualFile,
                        ServerFeatures.TextDocument.folding,
                        ClientFeatures.TextDocument.folding
                    )
                }
        // With no server supporting folding for this file, nothing is sent.
        if (serverSpecs.isEmpty()) return emptyArray()

        val params = FoldingRangeRequestParams(DocumentUri.of(virtualFile!!).asIdentifier())
        val foldingSettings = CodeFoldingSettings.getInstance()
        // Only ranges lying wholly inside the root element's text range are accepted.
        val validTextRange = root.textRange
        val node = root.node
        // Blocks this background thread until all replies arrive, while still honouring progress
        // cancellation.
        return runBlockingCancellable {
            buildList {
                // Servers are queried one after another, and their regions are merged into one
                // list. A null reply adds nothing.
                for (serverSpec in serverSpecs) {
                    try {
                        serverSpec
                            .sendRequestAsync { languageServer ->
                                languageServer.textDocumentService.foldingRange(params)
                            }
                            ?.forEach { foldingRange ->
                                val foldingDescriptor =
                                    foldingRange.createFoldingDescriptor(
                                        serverSpec,
                                        foldingSettings,
                                        node,
                                        document,
                                        validTextRange
                                    )
                                if (foldingDescriptor != null) {
                                    add(foldingDescriptor)
                                }
                            }
                    } catch (e: CancellationException) {
                        // CancellationException is an Exception, so it is rethrown here before the
                        // generic handler below can swallow it.
                        throw e
                    } catch (e: Exception) {
                        // A failing server is only logged, so the other servers' regions are still
                        // returned.
                        serverSpec.logger.warn("Error fetching folding range from $serverSpec", e)
                    }
                }
            }
                .toTypedArray()
        }
    }

    @Suppress("UnstableApiUsage")
    private fun FoldingRange.createFoldingDescriptor(
        serverSpec: LanguageServerConfiguration<*>,
        foldingSettings: CodeFoldingSettings,
        node: ASTNode,
        document: Document,
        validTextRange: TextRange
    ): FoldingDescriptor? {
        val foldingSupport = serverSpec.descriptor.clientCustomization.foldingSupport
        // preProcess runs first, so any change it makes to the range is seen by the offset
        // conversion and the placeholder and collapse calls.
        foldingSupport.preProcess(this)
        val startOffset =
            foldingOffset(document, serverSpec.positionEncoding, startLine, startCharacter)
        val endOffset = foldingOffset(document, serverSpec.positionEncoding, endLine, endCharacter)
        // For example, a range that starts and ends at offset 40 is rejected as empty, as is one
        // ending past the root's end offset.
        return if (endOffset > startOffset && validTextRange.containsRange(startOffset, endOffset)) {
            FoldingDescriptor(
                node,
                TextRange(startOffset, endOffset),
                null,
                foldingSupport.getPlaceholderText(foldingSettings, this),
                foldingSupport.isCollapseByDefault(foldingSettings, this),
                emptySet()
            )
        } else {
            serverSpec.logger.warn("Invalid folding range: $this")
            null
        }
    }

    // A missing character offset stands for the end of the line; past the last line, the end of
    // the document.
    private fun foldingOffset(
        document: Document,
        positionEncoding: PositionEncoding,
        line: Int,
        characterOffset: Int?
    ): Int =
        if (characterOffset == null) positionEncoding.positionToOffset(document, line, Int.MAX_VALUE)
        else positionEncoding.positionToOffset(document, line, characterOffset)

    /**
     * Each descriptor carries its own placeholder and collapse state, so these node-level defaults
     * are never the source.
     */
    override fun getPlaceholderText(node: ASTNode): String? = null

    override fun isCollapsedByDefault(node: ASTNode): Boolean = false
}
