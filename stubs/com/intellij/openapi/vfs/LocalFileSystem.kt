// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.vfs

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/** The files of the disk, read directly from it (no snapshot); external changes are not watched. */
class LocalFileSystem private constructor() : VirtualFileSystem() {
    private val files = HashMap<String, LocalVirtualFile>()

    override val protocol: String get() = "file"

    /** The file at [path] (symbolic links resolved), or null when there is none. */
    override fun findFileByPath(path: String): VirtualFile? =
        runCatching { Paths.get(path).toRealPath() }.getOrNull()?.let { fileOf(it) }

    fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)

    fun findFileByIoFile(file: File): VirtualFile? = findFileByPath(file.path)

    private fun fileOf(path: Path): LocalVirtualFile = synchronized(files) {
        files[path.toString()] ?: LocalVirtualFile(path.fileName?.toString() ?: path.toString(), path.parent?.let { fileOf(it) })
            .also { files[path.toString()] = it }
    }

    /** Files under [oldPath] are known by their new path, or forgotten when [valid] is false. */
    private fun moved(oldPath: String, valid: Boolean = true) = synchronized(files) {
        val affected = files.filterKeys { it == oldPath || it.startsWith("$oldPath/") }
        affected.keys.forEach { files.remove(it) }
        affected.values.forEach { if (valid) files[it.path] = it else it.valid = false }
    }

    interface WatchRequest {
        val rootPath: String
    }

    /** Returns a request per root; changes made outside the IDE are not watched. */
    fun addRootsToWatch(rootPaths: Collection<String>, watchRecursively: Boolean): Set<WatchRequest> =
        rootPaths.map { path -> object : WatchRequest { override val rootPath = path } }.toSet()

    /**
     * This body is empty because addRootsToWatch watches nothing; in the IntelliJ Platform this
     * stops watching the roots of the requests.
     */
    fun removeWatchedRoots(watchRequests: Collection<WatchRequest>) {}

    private inner class LocalVirtualFile(name: String, parent: LocalVirtualFile?) : VirtualFile() {
        override var name: String = name
            private set
        override var parent: LocalVirtualFile? = parent
            private set
        var valid = true

        override val path: String get() = parent?.let { childPath(it.path, name) } ?: name
        override val fileSystem: VirtualFileSystem get() = this@LocalFileSystem
        override val isDirectory: Boolean get() = Files.isDirectory(toNioPath())
        /**
         * This checks the disk on every call, so a file deleted outside the IDE turns invalid here
         * at once; the IntelliJ Platform keeps it valid until a refresh sees the deletion.
         */
        override val isValid: Boolean get() = valid && Files.exists(toNioPath())
        override val isWritable: Boolean get() = Files.isWritable(toNioPath())
        override val children: Array<VirtualFile>
            get() = if (!isDirectory) emptyArray() else Files.list(toNioPath()).use { list ->
                list.sorted().map<VirtualFile> { fileOf(it) }.toList().toTypedArray()
            }

        override fun contentsToByteArray(): ByteArray = Files.readAllBytes(toNioPath())
        override fun toNioPath(): Path = Paths.get(path)

        /** Writes [content]; a loaded document of the file is reloaded unless the document manager saves it. */
        override fun write(requestor: Any?, content: ByteArray) = announceVfsChange(listOf(VFileContentChangeEvent(requestor, this))) {
            Files.write(toNioPath(), content)
            FileDocumentManager.getInstance().contentChanged(this, requestor)
        }

        override fun delete(requestor: Any?) = announceVfsChange(listOf(VFileDeleteEvent(requestor, this))) {
            Files.walk(toNioPath()).use { walk -> walk.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
            moved(path, valid = false)
        }

        override fun rename(requestor: Any?, newName: String) {
            if (newName == name) return
            announceVfsChange(listOf(VFilePropertyChangeEvent(requestor, this, PROP_NAME, name, newName))) {
                val oldPath = path
                Files.move(toNioPath(), toNioPath().resolveSibling(newName))
                name = newName
                moved(oldPath)
            }
        }

        override fun move(requestor: Any?, newParent: VirtualFile) = announceVfsChange(listOf(VFileMoveEvent(requestor, this, newParent))) {
            val oldPath = path
            Files.move(toNioPath(), newParent.toNioPath().resolve(name))
            parent = newParent as LocalVirtualFile
            moved(oldPath)
        }

        override fun createChildData(requestor: Any?, name: String): VirtualFile = create(requestor, name, false)
        override fun createChildDirectory(requestor: Any?, name: String): VirtualFile = create(requestor, name, true)

        private fun create(requestor: Any?, name: String, directory: Boolean) = announceVfsChange(listOf(VFileCreateEvent(requestor, this, name, directory))) {
            val child = toNioPath().resolve(name)
            if (directory) Files.createDirectory(child) else Files.createFile(child)
            fileOf(child)
        }
    }

    companion object {
        private val INSTANCE = LocalFileSystem()

        @JvmStatic
        fun getInstance(): LocalFileSystem = INSTANCE

        internal fun childPath(parentPath: String, name: String) = parentPath.trimEnd('/') + "/" + name
    }
}
