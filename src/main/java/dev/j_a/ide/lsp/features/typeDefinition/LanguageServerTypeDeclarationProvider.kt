/*
 * Lets the IDE's type-declaration navigation use language-server results by turning each type
 * definition into a named fake PSI element that covers its target range. Only the place-aware
 * overload does any work. Each definition needs its PSI file, document and server configuration to
 * resolve, and its range must convert with that server's position encoding. A definition that
 * fails any of these steps is dropped, not reported.
 */
package dev.j_a.ide.lsp.features.typeDefinition

import com.intellij.codeInsight.navigation.actions.TypeDeclarationPlaceAwareProvider
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.util.concurrency.ThreadingAssertions

import dev.j_a.ide.lsp.api.psi.NamedLanguageServerFakePsiElement
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange

internal class LanguageServerTypeDeclarationProvider : TypeDeclarationPlaceAwareProvider {

    /**
     * Returns null, so this provider contributes only when the editor and offset are known.
     */
    override fun getSymbolTypeDeclarations(symbol: PsiElement): Array<out PsiElement?>? = null

    override fun getSymbolTypeDeclarations(
        symbol: PsiElement,
        editor: Editor?,
        offset: Int
    ): Array<out PsiElement?>? {
        // Read access is needed because PSI files and documents are resolved below.
        ThreadingAssertions.assertReadAccess()

        // A null lookup stays null, while a lookup whose every target is dropped yields an empty
        // array.
        val typeDefinitions = LanguageServerTypeDefinition.findTypeDefinitions(editor, symbol, offset) ?: return null
        // The editor may be null, and then the symbol's project is used.
        val project = editor?.project ?: symbol.project
        return typeDefinitions.mapNotNull {
            val psiFile = it.documentUri.findPsiFile(project)
            val document = psiFile?.let { PsiDocumentManager.getInstance(project).getDocument(it) }
            if (psiFile == null || document == null) {
                return@mapNotNull null
            }
            val configuration = it.configurationId.find(project) ?: return@mapNotNull null
            // The configuration is found again by its id, because each server may encode positions
            // differently, and an unmappable range drops the target.
            val textRange = configuration.positionEncoding.rangeToTextRange(document, it.targetRange) ?: return@mapNotNull null
            NamedLanguageServerFakePsiElement(
                psiFile,
                textRange,
                it.sourceElementName,
                psiFile.getIcon(0)
            )
        }.toTypedArray()
    }

}
