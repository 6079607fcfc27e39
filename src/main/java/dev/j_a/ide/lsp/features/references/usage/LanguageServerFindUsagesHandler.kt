/*
 * Runs find usages for a language-server target by committing pending documents on the EDT,
 * reading the target's file and start offset under a read action, then asking the server for
 * references. Each reported range becomes a UsageInfo built under its own read action, and all of
 * them are collected before any is passed to the processor.
 */
package dev.j_a.ide.lsp.features.references.usage

import com.intellij.find.findUsages.FindUsagesHandler
import com.intellij.find.findUsages.FindUsagesOptions
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.usageView.UsageInfo
import com.intellij.util.Processor
import com.intellij.util.concurrency.ThreadingAssertions

import dev.j_a.ide.lsp.api.psi.LanguageServerFakePsiElement

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LanguageServerFindUsagesHandler(
        psiElement: LanguageServerUsageTargetElement
) : FindUsagesHandler(psiElement) {

    override fun processElementUsages(
        element: PsiElement,
        processor: Processor<in UsageInfo>,
        options: FindUsagesOptions
    ): Boolean {
        // The method blocks below on EDT work and on read actions, so it must run off the EDT and
        // without read access held.
        ThreadingAssertions.assertBackgroundThread()
        ThreadingAssertions.assertNoReadAccess()

        // pending document changes must be committed on the EDT before the server is queried
        val computed = runBlockingCancellable {
            withContext(Dispatchers.EDT) {
                PsiDocumentManager.getInstance(project).commitAllDocumentsUnderProgress()
            }
        }
        // False reports an unfinished search: the commit did not complete, or the target became
        // invalid meanwhile.
        if (!computed || !psiElement.isValid) return false

        val psiElement = psiElement as LanguageServerUsageTargetElement

        val usages = runBlockingCancellable {
            val usageElementInfo = readAction {
                // An element with no backing virtual file cannot be sent to the server, so null
                // ends the search with false.
                val virtualFile = element.containingFile.virtualFile ?: return@readAction null
                virtualFile to element.textRange.startOffset
            } ?: return@runBlockingCancellable null

            buildList<UsageInfo> {
                LanguageServerReferencesSearch.processReferences(element.project, usageElementInfo.first, usageElementInfo.second, false) { configuration, psiFile, textRange ->
                    val usageInfo = readAction {
                        // The real name identifier at the reported range is preferred; otherwise a
                        // fake element spanning the range is used, labelled with the target's
                        // presentable text.
                        val usageElement = configuration.descriptor.clientCustomization.languageSyntaxSupport.findNameIdentifierElement(psiFile, textRange)
                            ?:  LanguageServerFakePsiElement(psiFile, textRange, psiElement.presentableText, null)
                        UsageInfo(usageElement, false)
                    }
                    add(usageInfo)
                    // Returning true asks the reference search to keep delivering results.
                    true
                }
            }
        } ?: return false

        // Stopping early because the processor returned false still reports the search as
        // completed.
        for (usage in usages) {
            if (!processor.process(usage)) break
        }
        return true
    }
}
