// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.usageView

import com.intellij.psi.PsiElement

/** A usage found at [element]: its file and range. */
open class UsageInfo(val element: PsiElement?, val isNonCodeUsage: Boolean)
