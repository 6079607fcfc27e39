// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.util

/** A search that is run when its results are asked for. */
interface Query<Result> {
    fun findAll(): Collection<Result>
    fun findFirst(): Result?

    /** Hands each result to [consumer] until it returns false; false then. */
    fun forEach(consumer: Processor<in Result>): Boolean
}
