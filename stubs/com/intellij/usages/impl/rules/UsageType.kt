// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.usages.impl.rules

import com.intellij.psi.PsiElement
import com.intellij.usages.UsageTarget
import java.util.function.Supplier

/** The kind of a usage, by which the usages view groups them: its [name]. */
class UsageType(private val name: Supplier<String>) {
    override fun toString(): String = name.get()
}

/** Extension point `com.intellij.usageTypeProvider`: the type of the usage at [element], null where another decides. */
interface UsageTypeProvider {
    fun getUsageType(element: PsiElement): UsageType?
}

/** A [UsageTypeProvider] that is also told what the usages were searched of. */
interface UsageTypeProviderEx : UsageTypeProvider {
    fun getUsageType(element: PsiElement, targets: Array<out UsageTarget>): UsageType?
}
