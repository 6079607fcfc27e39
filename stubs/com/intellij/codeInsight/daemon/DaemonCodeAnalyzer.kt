// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/** Highlighting passes are not modelled, so restarting them does nothing. */
@Service(Service.Level.PROJECT)
class DaemonCodeAnalyzer(private val project: Project) {
    fun restart() {}
    fun restart(file: PsiFile) {}

    companion object {
        @JvmStatic
        fun getInstance(project: Project): DaemonCodeAnalyzer = project.getService(DaemonCodeAnalyzer::class.java)
    }
}
