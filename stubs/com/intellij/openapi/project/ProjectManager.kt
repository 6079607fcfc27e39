// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.impl.ComponentManagerImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import java.util.concurrent.CopyOnWriteArrayList

/** The open projects; closing the application closes them. */
@Service
class ProjectManager : Disposable {
    private val projects = CopyOnWriteArrayList<Project>()

    val openProjects: Array<Project> get() = projects.toTypedArray()

    /**
     * Opens a project on the folder [filePath]: its bus gets the registered project listeners, its services are
     * created on first request. Null when there is no such folder.
     */
    fun loadAndOpenProject(filePath: String): Project? {
        val folder = LocalFileSystem.getInstance().refreshAndFindFileByPath(filePath)?.takeIf { it.isDirectory } ?: return null
        return ProjectImpl(folder.name, folder.path).also { projects.add(it) }
    }

    /** Closes the project's editors, then disposes it: its Disposable services, bus connections and service scopes end. */
    fun closeAndDispose(project: Project): Boolean {
        if (project !in projects) return false
        // No projectClosing or projectClosed events go out here, unlike the platform.
        FileEditorManager.getInstance(project).closeAllFiles()
        projects.remove(project)
        (project as ProjectImpl).startDisposal()
        Disposer.dispose(project)
        return true
    }

    override fun dispose() = projects.forEach { closeAndDispose(it) }

    companion object {
        @JvmStatic
        fun getInstance(): ProjectManager = ApplicationManager.getApplication().getService(ProjectManager::class.java)
    }
}

private class ProjectImpl(override val name: String, override val basePath: String) :
    ComponentManagerImpl(ApplicationManager.getApplication() as ApplicationImpl), Project {
    override val isInitialized: Boolean get() = !isDisposed

    override fun toString(): String = "Project($name)"
}
