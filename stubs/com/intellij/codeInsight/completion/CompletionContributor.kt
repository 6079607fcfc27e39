// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.codeInsight.completion

import com.intellij.patterns.ElementPattern
import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext

enum class CompletionType { BASIC, SMART }

/** Adds completion items for the places its [CompletionProvider]s are registered for. */
abstract class CompletionContributor {
    private val providers = ArrayList<Triple<CompletionType, ElementPattern<out PsiElement>, CompletionProvider<CompletionParameters>>>()

    /** Asks [provider] for the completions of [type] at the places [place] accepts. */
    fun extend(type: CompletionType, place: ElementPattern<out PsiElement>, provider: CompletionProvider<CompletionParameters>) {
        providers += Triple(type, place, provider)
    }

    /** Runs the providers registered for the type and the position of [parameters] until [result] is stopped. */
    open fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
        val context = ProcessingContext()
        for ((type, place, provider) in providers) {
            if (result.isStopped) return
            if (type == parameters.completionType && place.accepts(parameters.position, context)) provider.addCompletions(parameters, context, result)
        }
    }
}

abstract class CompletionProvider<V : CompletionParameters> {
    abstract fun addCompletions(parameters: V, context: ProcessingContext, result: CompletionResultSet)
}
