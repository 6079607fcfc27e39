// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.formatting

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.CodeStyleSettings

/** The file being formatted, with the code style that applies to it. */
class FormattingContext(val project: Project, val virtualFile: VirtualFile?, val containingFile: PsiFile, val codeStyleSettings: CodeStyleSettings)
