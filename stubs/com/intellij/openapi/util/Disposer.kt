// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap

/** Parent/child disposal: disposing a parent disposes its children (last registered first), then itself. */
object Disposer {
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
    private val parents = IdentityHashMap<Disposable, Disposable>()
    private val disposed = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

    @JvmStatic
    fun register(parent: Disposable, child: Disposable) {
        val parentDisposed = synchronized(this) {
            if (parent in disposed) true else {
                children.getOrPut(parent) { ArrayList() }.add(child)
                parents[child] = parent
                false
            }
        }
        // Registering a child under a parent that is already disposed disposes the child at once
        // here; the IntelliJ Platform throws instead.
        if (parentDisposed) dispose(child)
    }

    @JvmStatic
    fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

    @JvmStatic
    fun newDisposable(): Disposable = object : Disposable {
        override fun dispose() {}
    }

    @JvmStatic
    fun dispose(disposable: Disposable) {
        val toDispose = synchronized(this) {
            if (!disposed.add(disposable)) return
            parents.remove(disposable)?.let { children[it]?.remove(disposable) }
            children.remove(disposable).orEmpty().reversed()
        }
        toDispose.forEach { dispose(it) }
        disposable.dispose()
    }
}
