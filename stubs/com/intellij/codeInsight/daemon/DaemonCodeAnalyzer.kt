// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.daemon

import com.intellij.codeInsight.hints.InlayHintsPass
import com.intellij.codeInsight.hints.declarative.impl.DeclarativeInlayHintsPass
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Runs the highlighting passes of the open editors (the inlay passes) in the background, one run after the other. */
@Service(Service.Level.PROJECT)
class DaemonCodeAnalyzer(private val project: Project, private val scope: CoroutineScope) {
    private val runs = Mutex()
    private val pending = AtomicInteger()

    /** True while passes are to run or running. */
    val isRunning: Boolean get() = pending.get() > 0

    /** Runs the passes of every open editor again. */
    fun restart() = rerun { true }

    /** Runs the passes of the editors of [file] again. */
    fun restart(file: PsiFile) = rerun { it.virtualFile == file.virtualFile }

    private fun rerun(filter: (Editor) -> Boolean) {
        pending.incrementAndGet()
        scope.launch {
            try {
                runs.withLock {
                    for (editor in FileEditorManager.getInstance(project).allEditors.filter(filter)) runReadAction {
                        val file = editor.virtualFile?.let { PsiManager.getInstance(project).findFile(it) } ?: return@runReadAction
                        DeclarativeInlayHintsPass.collect(file, editor)
                        InlayHintsPass.collect(file, editor)
                    }
                }
            } finally {
                pending.decrementAndGet()
            }
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project?): DaemonCodeAnalyzer = project!!.getService(DaemonCodeAnalyzer::class.java)
    }
}
