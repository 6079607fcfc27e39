/*
 * Describes a symbol reported by a language server as a text range in one document, along with its
 * project, configuration id, document URI, symbol text and an optional type name. createPointer
 * resolves the URI to a PSI file and tracks the range with a smart file-range pointer.
 * Dereferencing that pointer builds a fresh symbol from the pointer's current file and range, and
 * keeps the configuration id, text and type name. The result is null when the file cannot be found
 * or the pointer has lost its target. The constructor is private, so callers build instances only
 * through of.
 */
package dev.j_a.ide.lsp.features.references.symbol

import com.intellij.model.Pointer
import com.intellij.model.Symbol
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiFileRange

import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.lsp4j.Ranges

import kotlin.jvm.JvmStatic

data class LanguageServerTargetSymbol private constructor(
    override val project: Project,
    override val configurationId: LanguageServerConfigurationId,
    override val documentUri: DocumentUri,
    override val documentTextRange: TextRange,
    override val symbolText: String,
    internal val symbolTypeName: String?,
) : Symbol, Comparable<LanguageServerTargetSymbol>, LanguageServerSymbol {
    /**
     * The smart range follows edits to the file, so a dereferenced symbol carries the range where
     * the text sits at that moment rather than the range it had when the pointer was made.
     */
    override fun createPointer(): Pointer<out LanguageServerTargetSymbol> {
        // a symbol whose file is gone points to nothing
        val file = documentUri.findPsiFile(project) ?: return Pointer { null }
        return TargetSymbolPointer(
            configurationId,
            SmartPointerManager.getInstance(project).createSmartPsiFileRangePointer(
                file,
                documentTextRange
            ),
            symbolText,
            symbolTypeName
        )
    }

    // Orders by document path first, then by the range inside the document
    override fun compareTo(other: LanguageServerTargetSymbol): Int =
        when {
            // Paths are compared as plain strings, so "/a/b.kt" sorts before "/a/c.kt" whatever
            // their ranges are.
            this.documentUri != other.documentUri -> this.documentUri.uriPath.compareTo(other.documentUri.uriPath)
            else -> Ranges.compareTo(this.documentTextRange, other.documentTextRange)
        }

    /**
     * Holds only the values needed to rebuild a symbol, not the symbol itself.
     */
    private class TargetSymbolPointer(
        val configurationId: LanguageServerConfigurationId,
        val smartFileRange: SmartPsiFileRange,
        val symbolText: String,
        val symbolTypeName: String?,
    ) : Pointer<LanguageServerTargetSymbol> {
        /**
         * Each of the three nested steps can yield null (the file is gone, the range is
         * invalidated, or no URI can be made for the file), and any of these makes the whole
         * result null.
         */
        override fun dereference(): LanguageServerTargetSymbol? =
            smartFileRange.element?.let { file ->
                smartFileRange.psiRange?.let { physicalRange ->
                    runReadAction { DocumentUri.of(file) }?.let { documentUri ->
                        LanguageServerTargetSymbol(
                            smartFileRange.project,
                            configurationId,
                            documentUri,
                            TextRange.create(physicalRange),
                            symbolText,
                            symbolTypeName
                        )
                    }
                }
            }
    }

    /**
     * Because the constructor is private, this factory is the only way code outside the class
     * creates a symbol.
     */
    companion object {
        /**
         * Java callers can write LanguageServerTargetSymbol.of(...) directly, without going
         * through Companion.
         */
        @JvmStatic
        fun of(
            project: Project,
            configurationId: LanguageServerConfigurationId,
            documentUri: DocumentUri,
            documentTextRange: TextRange,
            symbolText: String,
            symbolTypeName: String?
        ): LanguageServerTargetSymbol? =
            LanguageServerTargetSymbol(
                project,
                configurationId,
                documentUri,
                documentTextRange,
                symbolText,
                symbolTypeName
            )
    }
}
