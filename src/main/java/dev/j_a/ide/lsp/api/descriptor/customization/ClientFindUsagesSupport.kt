package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.openapi.util.TextRange
import com.intellij.psi.ElementDescriptionLocation
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.usages.impl.rules.UsageType

/** How Find Usages shows the usages a server reports. */
open class ClientFindUsagesSupport {
    /** The description of the searched [element] at [location] (e.g. its kind in the usages view); null for the default. */
    open fun getElementDescription(element: PsiElement, location: ElementDescriptionLocation): String? = null

    /** The type of the usage at [range] of [file]; null for a plain reference. */
    open fun findUsageType(file: PsiFile, range: TextRange): UsageType? = null
}
