/*
 * Wraps a source symbol as a find-usages target, taking its presentation from the symbol and its
 * usage handler from LanguageServerSymbolUsageHandler. The pointer keeps only the symbol's pointer
 * and builds a fresh target when dereferenced.
 */
package dev.j_a.ide.lsp.features.references.symbol

import com.intellij.find.usages.api.SearchTarget
import com.intellij.find.usages.api.UsageHandler
import com.intellij.model.Pointer
import com.intellij.platform.backend.presentation.TargetPresentation

import dev.j_a.ide.lsp.impl.psi.LanguageServerTargetPresentation

/**
 * [SearchTarget] for a [symbol].
 *
 * Created by [LanguageServerSymbolSearchTargetFactory] and used to find usages.
 */
data class LanguageServerSymbolSearchTarget(val symbol: LanguageServerSourceSymbol) : SearchTarget {

    override fun createPointer(): Pointer<out SearchTarget> {
        return LanguageServerSymbolSearchTargetPointer(symbol.createPointer())
    }

    override fun presentation(): TargetPresentation {
        return LanguageServerTargetPresentation.of(symbol)
    }

    /**
     * The handler is built on first access and then reused by this instance. A data-class copy
     * builds its own handler.
     */
    override val usageHandler: UsageHandler by lazy { LanguageServerSymbolUsageHandler(symbol) }

    private class LanguageServerSymbolSearchTargetPointer(private val symbolPointer: Pointer<out LanguageServerSourceSymbol>) :
        Pointer<LanguageServerSymbolSearchTarget> {

        override fun dereference(): LanguageServerSymbolSearchTarget? {
            // If the symbol pointer no longer resolves, no target is rebuilt and null is returned.
            val symbol = symbolPointer.dereference() ?: return null
            return LanguageServerSymbolSearchTarget(symbol)
        }
    }
}
