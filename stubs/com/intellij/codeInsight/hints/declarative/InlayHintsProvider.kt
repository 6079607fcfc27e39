// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.hints.declarative

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

/** Provides the declarative hints of one kind: a collector per file and editor, or none. */
interface InlayHintsProvider {
    fun createCollector(file: PsiFile, editor: Editor): InlayHintsCollector?
}

interface InlayHintsCollector

/** A collector that finds the hints of the whole file at once. */
interface OwnBypassCollector : InlayHintsCollector {
    fun collectHintsForFile(file: PsiFile, sink: InlayTreeSink)
}
