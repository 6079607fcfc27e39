// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.model.search

import com.intellij.openapi.components.impl.ComponentManagerImpl
import com.intellij.util.Query

/** The parameters of a search for results of type [R]. */
interface SearchParameters<R : Any>

/** Extension point `com.intellij.searcher` (`forClass` the class of [P]): the results of a search, at once or as queries. */
interface Searcher<P : SearchParameters<R>, R : Any> {
    fun collectSearchRequests(parameters: P): Collection<Query<out R>> = emptyList()
    fun collectImmediateResults(parameters: P): Collection<R> = emptyList()
}

/**
 * Eagerly collects a list, where the platform returns a lazy query.
 */
object SearchService {
    /** The results of every searcher registered for the class of [parameters]: the immediate ones, then those of its queries. */
    @Suppress("UNCHECKED_CAST")
    fun <R : Any> search(parameters: SearchParameters<R>): List<R> =
        ComponentManagerImpl.extensions("com.intellij.searcher", "forClass", setOf(parameters.javaClass.name)).flatMap {
            val searcher = it as Searcher<SearchParameters<R>, R>
            searcher.collectImmediateResults(parameters) + searcher.collectSearchRequests(parameters).flatMap { query -> query.findAll() }
        }
}
