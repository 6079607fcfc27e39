// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.actions

import com.intellij.formatting.service.FormattingService
import com.intellij.lang.LanguageImportStatements
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.psi.PsiFile

/** Optimize Imports on a file. */
class OptimizeImportsProcessor(private val file: PsiFile) {
    /**
     * Asks the import optimizers of the file (those of the formatting service that optimizes its imports, else those of its
     * language) in a background read action, then runs their changes in a write command on the EDT; returns when done.
     * Not on the EDT.
     */
    fun run() {
        val application = ApplicationManager.getApplication()
        val optimizers = FormattingService.find(file, FormattingService.Feature.OPTIMIZE_IMPORTS)?.getImportOptimizers(file)
            ?: LanguageImportStatements.INSTANCE.forFile(file)
        var changes = emptyList<Runnable>()
        application.executeOnPooledThread { changes = runReadAction { optimizers.map { it.processFile(file) } } }.get()
        application.invokeAndWait { WriteCommandAction.runWriteCommandAction(file.project, "Optimize Imports", null, { changes.forEach(Runnable::run) }) }
    }
}
