// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.patterns

import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext

/** Matches values of the places (elements) where the IDE offers something. */
interface ElementPattern<T> {
    fun accepts(o: Any?, context: ProcessingContext): Boolean
}

/** Matches the PSI elements of type [T] that pass all its conditions. */
abstract class PsiElementPattern<T : PsiElement, Self : PsiElementPattern<T, Self>>(
    private val type: Class<T>,
    private val conditions: List<PatternCondition<in T>>,
) : ElementPattern<T> {
    override fun accepts(o: Any?, context: ProcessingContext): Boolean =
        type.isInstance(o) && conditions.all { it.accepts(type.cast(o), context) }

    class Capture<T : PsiElement>(private val type: Class<T>, private val conditions: List<PatternCondition<in T>> = emptyList()) :
        PsiElementPattern<T, Capture<T>>(type, conditions) {
        /** This pattern with [condition] as one more test. */
        fun with(condition: PatternCondition<in T>): Capture<T> = Capture(type, conditions + condition)
    }
}

object PlatformPatterns {
    /** Matches every PSI element. */
    @JvmStatic
    fun psiElement(): PsiElementPattern.Capture<PsiElement> = PsiElementPattern.Capture(PsiElement::class.java)
}
