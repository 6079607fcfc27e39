// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.hints

import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** Provides inlays drawn from presentations, with settings of type [T] stored under [key]. */
interface InlayHintsProvider<T : Any> {
    val key: SettingsKey<T>
    val name: String
    val previewText: String?
    val isVisibleInSettings: Boolean get() = true

    fun createSettings(): T
    fun createConfigurable(settings: T): ImmediateConfigurable

    /** The collector for [file] in [editor], or null when the provider has nothing to show there. */
    fun getCollectorFor(file: PsiFile, editor: Editor, settings: T, sink: InlayHintsSink): InlayHintsCollector?
}

class SettingsKey<T>(val id: String)

/** The settings of a provider that has none. */
class NoSettings

/** Visits the elements of a file and adds their inlays to the sink. */
interface InlayHintsCollector {
    /** Adds the inlays of [element]; false stops the visit. */
    fun collect(element: PsiElement, editor: Editor, sink: InlayHintsSink): Boolean
}

interface InlayHintsSink {
    /** Adds [presentation] in a row of its own above (or below) the line of [offset]. */
    fun addBlockElement(offset: Int, relatesToPrecedingText: Boolean, showAbove: Boolean, priority: Int, presentation: InlayPresentation)

    /** Adds [presentation] inside the line at [offset] (or at the end of its line). */
    fun addInlineElement(offset: Int, relatesToPrecedingText: Boolean, presentation: InlayPresentation, placeAtTheEndOfLine: Boolean)
}
