package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.util.function.Predicate

/** The language servers of a project, started on demand by the registered supports. */
interface LanguageServerManager {
    /** The started servers that match [filter]. */
    fun findServerConfigurations(filter: Predicate<LanguageServerConfiguration<*>>): Collection<LanguageServerConfiguration<*>>

    /**
     * Null when no started server of this project has [id], for example after it stopped.
     */
    fun findServerConfiguration(id: LanguageServerConfigurationId): LanguageServerConfiguration<*>?

    /** The started servers. */
    fun serverConfigurations(): Collection<LanguageServerConfiguration<*>>

    /**
     * Stops the started servers of [serverSupport] in this project.
     */
    fun stopServers(serverSupport: LanguageServerSupport)

    /**
     * Projects that are not initialized, the default project and disposed projects are skipped
     * when collecting servers across projects.
     */
    companion object {
        @JvmStatic
        fun getInstance(project: Project): LanguageServerManager = project.getService(LanguageServerManager::class.java)

        /** The started servers of all open projects. */
        @JvmStatic
        fun allProjectServerConfigurations(): Collection<LanguageServerConfiguration<*>> =
            ProjectManager.getInstance().openProjects
                .filter { it.isInitialized && !it.isDefault && !it.isDisposed }
                .flatMap { getInstance(it).serverConfigurations() }

        // For callers that hold an id but no project; each call rebuilds the list of all open
        // projects' servers.
        @JvmStatic
        fun findAnyProjectServerById(id: LanguageServerConfigurationId): LanguageServerConfiguration<*>? =
            allProjectServerConfigurations().firstOrNull { it.id == id }
    }
}
