/*
 * Marks a usage as a language server reference when any search target wraps a
 * LanguageServerUsageTargetElement. Otherwise it returns null so that other providers decide the
 * type.
 */
package dev.j_a.ide.lsp.features.references

import com.intellij.find.findUsages.PsiElement2UsageTargetAdapter
import com.intellij.psi.PsiElement
import com.intellij.usages.UsageTarget
import com.intellij.usages.impl.rules.UsageType
import com.intellij.usages.impl.rules.UsageTypeProviderEx
import dev.j_a.ide.lsp.features.references.usage.LanguageServerUsageTargetElement
import dev.j_a.ide.lsp.features.references.usage.LanguageServerUsageTypes

/**
 * Provides usage types for language server references.
 */
internal class LanguageServerUsageTypeProvider : UsageTypeProviderEx {
	override fun getUsageType(element: PsiElement, targets: Array<out UsageTarget>): UsageType? {
		if (targets.any { it is PsiElement2UsageTargetAdapter && it.element is LanguageServerUsageTargetElement }) {
			return LanguageServerUsageTypes.Reference
		}
		return null
	}

	/**
	 * Without targets there is nothing that ties the element to a language server search, so no
	 * type is given.
	 */
	override fun getUsageType(element: PsiElement): UsageType? = null
}
