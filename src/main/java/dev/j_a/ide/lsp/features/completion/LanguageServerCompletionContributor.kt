/*
 * Registers a basic-completion provider for language-server items, used only where
 * SupportedElementPattern accepts the element. Because the contributor is DumbAware, it also runs
 * while indexes are being built.
 */
package dev.j_a.ide.lsp.features.completion

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.openapi.project.DumbAware
import com.intellij.patterns.PlatformPatterns
import com.intellij.patterns.PsiElementPattern
import com.intellij.psi.PsiElement

internal class LanguageServerCompletionContributor : CompletionContributor(), DumbAware {

    private val supportedElementPattern: PsiElementPattern.Capture<PsiElement> =
        PlatformPatterns.psiElement().with(SupportedElementPattern())

    init {
        // Only BASIC completion is extended, so smart and other completion types get no
        // language-server items here.
        extend(CompletionType.BASIC, supportedElementPattern, LanguageServerCompletionProvider())
    }
}
