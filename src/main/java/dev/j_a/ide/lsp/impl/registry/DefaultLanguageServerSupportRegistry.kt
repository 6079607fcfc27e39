/*
 * Keeps the list of registered language server supports and ties each support's lifetime to a
 * coroutine scope. Registering adds the support, arranges for it to be removed once that scope
 * completes, and announces it on the application message bus. Removing takes it out of the list
 * and stops its servers in every open project that is neither disposed nor the default one.
 * Disposing the registry removes every support that is still registered.
 */
package dev.j_a.ide.lsp.impl.registry

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ProjectManager

import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.LanguageServerSupportId
import dev.j_a.ide.lsp.api.lspClientLogger
import dev.j_a.ide.lsp.api.registry.LanguageServerSupportRegistry
import dev.j_a.ide.lsp.coroutines.onComplete

import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * The cs scope supplies the coroutine context under which scope-triggered removals are dispatched.
 */
class DefaultLanguageServerSupportRegistry(private val cs: CoroutineScope) : LanguageServerSupportRegistry {
    /**
     * Copy-on-write, so the loop in dispose iterates a snapshot while remove changes the list,
     * without a ConcurrentModificationException.
     */
    private val registeredServerSupport = CopyOnWriteArrayList<LanguageServerSupport>()

    companion object {
        // The cast throws ClassCastException if the application service is another implementation.
        fun getInstance(): DefaultLanguageServerSupportRegistry = LanguageServerSupportRegistry.getInstance() as DefaultLanguageServerSupportRegistry
    }

    @Suppress("UnstableApiUsage")
    override fun register(languageServerSupport: LanguageServerSupport) = register(languageServerSupport, languageServerSupport.pluginScope)

    @Suppress("UnstableApiUsage")
    fun register(languageServerSupport: LanguageServerSupport, scope: CoroutineScope) {
        // This check runs only when JVM assertions are enabled.
        assert(languageServerSupport !in registeredServerSupport) { "$languageServerSupport must not already be in $registeredServerSupport" }

        registeredServerSupport.add(languageServerSupport)

        // The removal is dispatched on Dispatchers.Default rather than run inside the completion
        // callback.
        scope.onComplete {
            languageServerSupport.logger.debug("Scope of ${languageServerSupport.id} was cancelled, calling remove to deregister and stop servers")
            Dispatchers.Default.dispatch(cs.coroutineContext) { remove(languageServerSupport) }
        }

        // Listeners run synchronously on a pooled thread, so register returns without waiting for
        // them.
        ApplicationManager.getApplication().executeOnPooledThread {
            ApplicationManager.getApplication().messageBus.syncPublisher(LanguageServerSupportRegistryListener.TOPIC).languageServerSupportAdded(languageServerSupport)
        }
    }

    override fun remove(languageServerSupport: LanguageServerSupport) {
        languageServerSupport.logger.debug("Removing ${languageServerSupport.id} and stopping all servers")
        // Removing a support that is absent leaves the list unchanged, but stopServers is still
        // called in each project.
        registeredServerSupport.remove(languageServerSupport)
        assert(languageServerSupport !in registeredServerSupport)

        for (project in ProjectManager.getInstance().openProjects) {
            if (!project.isDisposed && !project.isDefault) {
                LanguageServerManager.getInstance(project).stopServers(languageServerSupport)
            }
        }
    }

    override fun dispose() {
        lspClientLogger.debug("Disposing LanguageServerSupportRegistry, stopping all servers")

        // Iterates a snapshot, so each remove call here does not affect the loop.
        for (support in registeredServerSupport) {
            remove(support)
        }
    }

    /**
     * Returns the backing list itself, typed as a read-only Collection.
     */
    fun getRegistered(): Collection<LanguageServerSupport> = registeredServerSupport

    /**
     * Throws IllegalStateException if no support, or more than one, has this id.
     */
    internal fun assertIsRegistered(id: LanguageServerSupportId) {
        val found = findById(id)
        check(found.isNotEmpty()) { "No LanguageServerSupport is registered for ID $id" }
        check(found.size == 1) { "More than one LanguageServerSupport registered for ID $id: $found" }
    }

    /**
     * Collects every match rather than the first one, so assertIsRegistered can detect duplicate
     * ids.
     */
    private fun findById(id: LanguageServerSupportId): List<LanguageServerSupport> = registeredServerSupport.filterTo(mutableListOf()) { it.id == id }
}
