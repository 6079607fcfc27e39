/*
 * Makes sure a language server is running for one project and one LanguageServerSupport.
 * ensureStarted checks that the descriptor belongs to the same support, and only warns and returns
 * if the project is already disposed. Otherwise it passes the descriptor to the project's
 * DefaultLanguageServerManager.
 */
package dev.j_a.ide.lsp.impl.languageServer

import com.intellij.openapi.project.Project

import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

class DefaultLanguageServerStarter(
    private val project: Project,
    private val serverSupport: LanguageServerSupport,
) : LanguageServerSupport.LanguageServerStarter {
    override fun ensureStarted(serverDescriptor: LanguageServerDescriptor<*>) {
        // This check runs only when JVM assertions are enabled; without them, a descriptor from
        // another support goes on to the manager.
        assert(serverSupport == serverDescriptor.serverSupport) {
            "A LanguageServerStarter must not be used for a different LanguageServerSupport. Expected: $serverSupport, got: ${serverDescriptor.serverSupport}"
        }
        if (project.isDisposed) {
            // Log a warning instead of failing for a disposed project.
            serverSupport.logger.warn("ensureStarted invoked for a disposed project: $serverDescriptor")
            return
        }
        DefaultLanguageServerManager.getInstance(project).ensureServerStarted(serverDescriptor)
    }
}
