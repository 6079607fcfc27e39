// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.util

/** One searcher of a query: hands its results to [consumer]; false when the consumer stopped it. */
interface QueryExecutor<Result, Param> {
    fun execute(queryParameters: Param, consumer: Processor<in Result>): Boolean
}
