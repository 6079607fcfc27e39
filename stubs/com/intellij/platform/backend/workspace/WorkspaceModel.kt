// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.platform.backend.workspace

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager

/** The project's model of its files; here only the file URLs. */
@Service(Service.Level.PROJECT)
class WorkspaceModel(private val project: Project) {
    private val urls = UrlManager()

    fun getVirtualFileUrlManager(): VirtualFileUrlManager = urls

    private class UrlManager : VirtualFileUrlManager {
        override fun getOrCreateFromUrl(url: String): VirtualFileUrl = Url(url)
    }

    private data class Url(override val url: String) : VirtualFileUrl

    companion object {
        @JvmStatic
        fun getInstance(project: Project): WorkspaceModel = project.getService(WorkspaceModel::class.java)
    }
}

fun VirtualFile.toVirtualFileUrl(virtualFileUrlManager: VirtualFileUrlManager): VirtualFileUrl = virtualFileUrlManager.getOrCreateFromUrl(url)

/** The file at this URL, null when there is none. */
val VirtualFileUrl.virtualFile: VirtualFile? get() = VirtualFileManager.getInstance().findFileByUrl(url)
