// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.application

import com.intellij.util.Processor

object ReadActionProcessor {
    /** [processor], each value handed to it inside a read action. */
    @JvmStatic
    fun <T> wrapInReadAction(processor: Processor<in T>): Processor<T> = Processor { runReadAction { processor.process(it) } }
}
