// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.daemon

import com.intellij.codeInsight.hints.InlayHintsPass
import com.intellij.codeInsight.hints.declarative.impl.DeclarativeInlayHintsPass
import com.intellij.lang.annotation.Annotation
import com.intellij.lang.annotation.AnnotationHolderImpl
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs the highlighting passes of the open editors in the background, one run after the other: the inlay
 * passes, then the registered external annotators, whose annotations replace those of the file's last run.
 */
@Service(Service.Level.PROJECT)
class DaemonCodeAnalyzer(private val project: Project, private val scope: CoroutineScope) {
    private val runs = Mutex()
    private val pending = AtomicInteger()
    private val highlights = ConcurrentHashMap<VirtualFile, List<Annotation>>()

    /** True while passes are to run or running. */
    val isRunning: Boolean get() = pending.get() > 0

    /** Runs the passes of every open editor again. */
    fun restart() = rerun { true }

    /** Runs the passes of the editors of [file] again. */
    fun restart(file: PsiFile) = rerun { it.virtualFile == file.virtualFile }

    /** The annotations on [file] from its last run, once no passes are to run; none before its first run. */
    fun getFileHighlights(file: VirtualFile): List<Annotation> {
        while (isRunning) Thread.sleep(20)
        return highlights[file].orEmpty()
    }

    /**
     * Passes run here only when restart is called; the platform's daemon also reruns them on its
     * own after edits.
     */
    private fun rerun(filter: (Editor) -> Boolean) {
        pending.incrementAndGet()
        scope.launch {
            try {
                runs.withLock {
                    for (editor in FileEditorManager.getInstance(project).allEditors.filter(filter)) {
                        val file = editor.virtualFile?.let { runReadAction { PsiManager.getInstance(project).findFile(it) } } ?: continue
                        runReadAction {
                            DeclarativeInlayHintsPass.collect(file, editor)
                            InlayHintsPass.collect(file, editor)
                        }
                        highlights[file.virtualFile!!] = annotate(file, editor)
                    }
                }
            } finally {
                pending.decrementAndGet()
            }
        }
    }

    private fun annotate(file: PsiFile, editor: Editor): List<Annotation> {
        val holder = AnnotationHolderImpl(file)
        ANNOTATORS.extensionList.forEach { annotator ->
            runCatching { annotate(annotator, file, editor, holder) }.onFailure { LOG.error("$annotator failed on $file", it) }
        }
        return holder.annotations
    }

    /** Collects under a read action, annotates without one, then applies under a read action. */
    private fun <I, R> annotate(annotator: ExternalAnnotator<I, R>, file: PsiFile, editor: Editor, holder: AnnotationHolderImpl) {
        val info = runReadAction { annotator.collectInformation(file, editor, false) } ?: return
        val result = annotator.doAnnotate(info)
        runReadAction { annotator.apply(file, result, holder) }
    }

    companion object {
        private val LOG = Logger.getInstance(DaemonCodeAnalyzer::class.java)
        private val ANNOTATORS = ExtensionPointName<ExternalAnnotator<*, *>>("com.intellij.externalAnnotator")

        @JvmStatic
        fun getInstance(project: Project?): DaemonCodeAnalyzer = project!!.getService(DaemonCodeAnalyzer::class.java)
    }
}
