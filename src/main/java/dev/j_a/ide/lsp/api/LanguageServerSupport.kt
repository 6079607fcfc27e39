package dev.j_a.ide.lsp.api

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import kotlinx.coroutines.CoroutineScope

/**
 * The part of a plugin that brings language servers: it is told of every opened file and starts the servers
 * the file needs. Registered with the `LanguageServerSupportRegistry`.
 */
interface LanguageServerSupport {
    /** Unique among the registered supports. */
    val id: LanguageServerSupportId

    /** The lifetime of the support: its servers run in child scopes, and its end unregisters it. */
    val pluginScope: CoroutineScope

    /**
     * Named after the implementing class, so each support logs under its own category.
     */
    val logger: Logger
        get() = Logger.getInstance(javaClass)

    /** Called on a background thread for each file opened in an editor of [project]. */
    fun fileOpened(project: Project, file: VirtualFile, starter: LanguageServerStarter)

    /** Starts the server of a descriptor of this support unless it runs already. */
    fun interface LanguageServerStarter {
        // May be called for every opened file, including for servers already running.
        fun ensureStarted(serverDescriptor: LanguageServerDescriptor<*>)
    }
}

/** The identity of a [LanguageServerSupport]. */
data class LanguageServerSupportId(val id: String)
