// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.model.psi.impl

import com.intellij.model.Symbol
import com.intellij.model.psi.ImplicitReferenceProvider
import com.intellij.model.psi.PsiSymbolDeclarationProvider
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiFile

private val REFERENCE_PROVIDERS = ExtensionPointName<ImplicitReferenceProvider>("com.intellij.psi.implicitReferenceProvider")
private val DECLARATION_PROVIDERS = ExtensionPointName<PsiSymbolDeclarationProvider>("com.intellij.psi.declarationProvider")

/**
 * The symbols at [offset] of [file]: those the reference there resolves to (`com.intellij.psi.implicitReferenceProvider`),
 * else those declared there (`com.intellij.psi.declarationProvider`). Called in a background read action.
 */
fun targetSymbols(file: PsiFile, offset: Int): List<Symbol> {
    val element = file.findElementAt(offset) ?: return emptyList()
    val offsetInElement = offset - element.textRange.startOffset
    // Unlike the platform, this stub skips the element's own PSI references.
    val reference = REFERENCE_PROVIDERS.extensionList.firstNotNullOfOrNull { it.getImplicitReference(element, offsetInElement) }
    return reference?.resolveReference()?.toList().orEmpty().ifEmpty {
        DECLARATION_PROVIDERS.extensionList.flatMap { it.getDeclarations(element, offsetInElement) }.map { it.getSymbol() }
    }
}
