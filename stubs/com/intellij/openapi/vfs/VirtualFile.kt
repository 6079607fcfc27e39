// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.vfs

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.util.concurrency.ThreadingAssertions
import java.net.URI
import java.nio.file.Path
import java.nio.file.Paths

abstract class VirtualFileSystem {
    abstract val protocol: String
    abstract fun findFileByPath(path: String): VirtualFile?

    /** The path of [file] on the disk, null when it has none. */
    fun getNioPath(file: VirtualFile): Path? = runCatching { file.toNioPath() }.getOrNull()
}

/**
 * A file or folder, one object per file. Changes (write, create, delete, rename, move) need write access and
 * are announced to the `com.intellij.vfs.asyncListener` extensions.
 */
abstract class VirtualFile {
    abstract val name: String
    abstract val path: String
    abstract val fileSystem: VirtualFileSystem
    abstract val parent: VirtualFile?
    abstract val isDirectory: Boolean
    abstract val isValid: Boolean
    abstract val isWritable: Boolean
    abstract val children: Array<VirtualFile>
    abstract fun contentsToByteArray(): ByteArray

    val url: String get() = "${fileSystem.protocol}://$path"
    val presentableName: String get() = name
    /**
     * In this stub the type is always plain text. The platform picks the type from the file name
     * using its registered file types.
     */
    val fileType: FileType get() = PlainTextFileType.INSTANCE

    /** The text after the last dot of the name, or null without a dot. */
    val extension: String? get() = name.substringAfterLast('.', "").takeIf { '.' in name }

    fun findChild(name: String): VirtualFile? = children.firstOrNull { it.name == name }

    open fun toNioPath(): Path = throw UnsupportedOperationException("$this is not on the local file system")
    fun setBinaryContent(content: ByteArray) = write(null, content)

    /** Replaces the content; [requestor] is told apart by the listeners of the change. */
    internal open fun write(requestor: Any?, content: ByteArray): Unit = unsupported()
    open fun delete(requestor: Any?): Unit = unsupported()
    open fun rename(requestor: Any?, newName: String): Unit = unsupported()
    open fun move(requestor: Any?, newParent: VirtualFile): Unit = unsupported()
    open fun createChildData(requestor: Any?, name: String): VirtualFile = unsupported()
    open fun createChildDirectory(requestor: Any?, name: String): VirtualFile = unsupported()

    private fun unsupported(): Nothing = throw UnsupportedOperationException("$this cannot be changed")

    override fun toString(): String = url

    companion object {
        const val PROP_NAME = "name"
    }
}

/** A set of files. */
interface VirtualFileSet : MutableSet<VirtualFile>

private class VirtualFileHashSet(files: Collection<VirtualFile>) : VirtualFileSet, MutableSet<VirtualFile> by HashSet(files)

abstract class VirtualFileManager {
    /** The file of a `file:` URL (plain or percent-encoded), or null. */
    fun findFileByUrl(url: String): VirtualFile? {
        if (!url.startsWith("file:")) return null
        val path = runCatching { Paths.get(URI(url)).toString() }.getOrElse { url.removePrefix("file://") }
        return LocalFileSystem.getInstance().findFileByPath(path)
    }

    companion object {
        private val INSTANCE = object : VirtualFileManager() {}

        @JvmStatic
        fun getInstance(): VirtualFileManager = INSTANCE
    }
}

object VfsUtilCore {
    /** The file's content as UTF-8 text. */
    @JvmStatic
    fun loadText(file: VirtualFile): String = String(file.contentsToByteArray(), Charsets.UTF_8)

    /** The path of [file] relative to the folder [ancestor], null when [file] is not in it. */
    @JvmStatic
    fun getRelativeLocation(file: VirtualFile?, ancestor: VirtualFile): String? =
        file?.path?.takeIf { it.startsWith(ancestor.path + "/") }?.removePrefix(ancestor.path + "/")
}

object VfsUtil {
    @JvmStatic
    fun createCompactVirtualFileSet(files: Collection<VirtualFile>): VirtualFileSet = VirtualFileHashSet(files)
}

val VirtualFile.isFile: Boolean get() = isValid && !isDirectory

/** The PSI of this file in [project], null for a folder or a deleted file. */
fun VirtualFile.findPsiFile(project: Project): PsiFile? = PsiManager.getInstance(project).findFile(this)

fun VirtualFile.writeText(content: String) = setBinaryContent(content.toByteArray(Charsets.UTF_8))

/** The file at the `/`-separated [relativePath] below this folder, created (with its folders) when missing. */
fun VirtualFile.findOrCreateFile(relativePath: String): VirtualFile {
    val names = relativePath.split('/').filter { it.isNotEmpty() }
    val folder = names.dropLast(1).fold(this) { dir, name -> dir.findChild(name) ?: dir.createChildDirectory(null, name) }
    return folder.findChild(names.last()) ?: folder.createChildData(null, names.last())
}

private val asyncListeners = ExtensionPointName<AsyncFileListener>("com.intellij.vfs.asyncListener")
private val LOG = Logger.getInstance(VirtualFile::class.java)

/**
 * Runs [change] under write access between the listeners' preparation and their appliers:
 * `prepareChange(events)`, `beforeVfsChange()`, [change], `afterVfsChange()`.
 */
internal fun <T> announceVfsChange(events: List<VFileEvent>, change: () -> T): T {
    ThreadingAssertions.assertWriteAccess()
    // In this stub prepareChange runs on the calling thread under write access. The platform calls
    // it in a read action, possibly on a background thread, before the write.
    val appliers = asyncListeners.extensionList.mapNotNull { listener ->
        runCatching { listener.prepareChange(events) }.onFailure { LOG.error("$listener failed to prepare $events", it) }.getOrNull()
    }
    appliers.forEach { runCatching { it.beforeVfsChange() }.onFailure { e -> LOG.error("$it failed before $events", e) } }
    val result = change()
    appliers.forEach { runCatching { it.afterVfsChange() }.onFailure { e -> LOG.error("$it failed after $events", e) } }
    return result
}
