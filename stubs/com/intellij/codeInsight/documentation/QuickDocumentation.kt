// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.documentation

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.model.Pointer
import com.intellij.openapi.application.readAction
import com.intellij.platform.backend.documentation.AsyncDocumentation
import com.intellij.platform.backend.documentation.ContentDocumentation
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.documentation.DocumentationTargetProvider
import com.intellij.psi.PsiFile
import kotlinx.coroutines.runBlocking

/** The IDE's Quick Documentation (and hover) popup. */
object QuickDocumentation {
    /**
     * The HTML the popup shows for [offset] of [file]: one page per target that the registered providers find there
     * and that has documentation. Called on a background thread.
     */
    @JvmStatic
    fun show(file: PsiFile, offset: Int): List<String> = runBlocking {
        val targets = readAction { DocumentationTargetProvider.EP_NAME.extensionList.flatMap { it.documentationTargets(file, offset) } }
        targets.mapNotNull { target -> html(readAction { target.computeDocumentation() }) }
    }

    /**
     * The HTML the documentation popup beside the completion popup shows for [element]: the documentation of the
     * target its object points at. Called on a background thread.
     */
    @JvmStatic
    fun show(element: LookupElement): String? = runBlocking {
        val target = readAction { ((element.`object` as? Pointer<*>)?.dereference() ?: element.`object`) as? DocumentationTarget }
        target?.let { html(readAction { it.computeDocumentation() }) }
    }

    private suspend fun html(result: DocumentationResult?): String? = when (result) {
        is ContentDocumentation -> result.content.html
        is AsyncDocumentation -> html(result.supplier())
        else -> null
    }
}
