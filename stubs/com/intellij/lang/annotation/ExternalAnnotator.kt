// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.lang.annotation

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

/**
 * An annotator that works outside the IDE (a language server): the daemon calls [collectInformation] under a
 * read action, [doAnnotate] on a background thread without one, then [apply] under a read action. A null
 * from [collectInformation] skips the file.
 */
abstract class ExternalAnnotator<InitialInfoType, AnnotationResultType> {
    open fun isDumbAware(): Boolean = false

    open fun collectInformation(file: PsiFile, editor: Editor, hasErrors: Boolean): InitialInfoType? = null

    open fun doAnnotate(collectedInfo: InitialInfoType?): AnnotationResultType? = null

    open fun apply(file: PsiFile, annotationResult: AnnotationResultType?, holder: AnnotationHolder) {}
}
