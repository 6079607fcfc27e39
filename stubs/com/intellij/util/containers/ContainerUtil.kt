// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.util.containers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

object ContainerUtil {
    /** A thread-safe map; this one keeps its values (the IDE's may drop them when memory runs short). */
    @JvmStatic
    fun <K : Any, V : Any> createConcurrentSoftMap(): ConcurrentMap<K, V> = ConcurrentHashMap()
}
