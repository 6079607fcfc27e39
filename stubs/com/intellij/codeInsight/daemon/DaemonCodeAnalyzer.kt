// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.daemon

import com.intellij.lang.annotation.Annotation
import com.intellij.lang.annotation.AnnotationHolderImpl
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.openapi.application.ApplicationManager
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
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

/**
 * Highlights the files open in editors: a pass runs the registered external annotators on a file, on a pooled
 * thread, and its annotations replace those of the file's previous pass. [restart] starts new passes.
 */
@Service(Service.Level.PROJECT)
class DaemonCodeAnalyzer(private val project: Project) {
    private val passes = ConcurrentHashMap<VirtualFile, CompletableFuture<List<Annotation>>>()

    /** Starts a pass on every open file. */
    fun restart() {
        FileEditorManager.getInstance(project).openFiles.forEach { file -> PsiManager.getInstance(project).findFile(file)?.let(::restart) }
    }

    /** Starts a pass on [file] when it is open in an editor. */
    fun restart(file: PsiFile) {
        val virtualFile = file.virtualFile ?: return
        val editor = FileEditorManager.getInstance(project).getEditor(virtualFile) ?: return
        val pass = CompletableFuture<List<Annotation>>()
        passes[virtualFile] = pass
        ApplicationManager.getApplication().executeOnPooledThread {
            pass.complete(runCatching { annotate(file, editor) }.getOrElse { LOG.error("Highlighting $file failed", it); emptyList() })
        }
    }

    /** The annotations on [file] once its last started pass has finished; none before its first pass. */
    fun getFileHighlights(file: VirtualFile): List<Annotation> {
        while (true) {
            val pass = passes[file] ?: return emptyList()
            val annotations = pass.get()
            if (passes[file] === pass) return annotations
        }
    }

    private fun annotate(file: PsiFile, editor: Editor): List<Annotation> {
        val holder = AnnotationHolderImpl(file)
        ANNOTATORS.extensionList.forEach { annotate(it, file, editor, holder) }
        return holder.annotations
    }

    private fun <I, R> annotate(annotator: ExternalAnnotator<I, R>, file: PsiFile, editor: Editor, holder: AnnotationHolderImpl) {
        val info = runReadAction { annotator.collectInformation(file, editor, false) } ?: return
        val result = annotator.doAnnotate(info)
        runReadAction { annotator.apply(file, result, holder) }
    }

    companion object {
        private val LOG = Logger.getInstance(DaemonCodeAnalyzer::class.java)
        private val ANNOTATORS = ExtensionPointName<ExternalAnnotator<*, *>>("com.intellij.externalAnnotator")

        @JvmStatic
        fun getInstance(project: Project): DaemonCodeAnalyzer = project.getService(DaemonCodeAnalyzer::class.java)
    }
}
