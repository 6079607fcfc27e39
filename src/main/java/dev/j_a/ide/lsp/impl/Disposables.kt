package dev.j_a.ide.lsp.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import dev.j_a.ide.lsp.coroutines.onComplete
import kotlinx.coroutines.CoroutineScope

/** A disposable that is disposed when this scope completes or is cancelled; already disposed for a completed scope. */
fun CoroutineScope.asDisposable(): Disposable {
    val disposable = Disposer.newDisposable()
    // The disposable has no parent, so only the scope ends its life. Disposables registered under
    // it are released together with it.
    onComplete { Disposer.dispose(disposable) }
    return disposable
}
