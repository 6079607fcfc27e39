// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem

/** A change of the file system; [path] is the file's path before the change. */
abstract class VFileEvent(val requestor: Any?) {
    abstract val file: VirtualFile?
    abstract val path: String
    abstract val fileSystem: VirtualFileSystem
}

class VFileContentChangeEvent(requestor: Any?, override val file: VirtualFile) : VFileEvent(requestor) {
    override val path: String = file.path
    override val fileSystem: VirtualFileSystem get() = file.fileSystem
}

/** Creation of [childName] in [parent]; [file] is the new file once it exists. */
class VFileCreateEvent(requestor: Any?, val parent: VirtualFile, val childName: String, val isDirectory: Boolean) : VFileEvent(requestor) {
    override val file: VirtualFile? get() = parent.findChild(childName)
    override val path: String = LocalFileSystem.childPath(parent.path, childName)
    override val fileSystem: VirtualFileSystem get() = parent.fileSystem
}

class VFileDeleteEvent(requestor: Any?, override val file: VirtualFile) : VFileEvent(requestor) {
    override val path: String = file.path
    override val fileSystem: VirtualFileSystem get() = file.fileSystem
}

/** A property change; a rename when [propertyName] is [VirtualFile.PROP_NAME]. */
class VFilePropertyChangeEvent(
    requestor: Any?,
    override val file: VirtualFile,
    val propertyName: String,
    val oldValue: Any?,
    val newValue: Any?,
) : VFileEvent(requestor) {
    val isRename: Boolean get() = propertyName == VirtualFile.PROP_NAME
    override val path: String = file.path
    val oldPath: String get() = path
    val newPath: String = if (isRename) LocalFileSystem.childPath(file.parent?.path ?: "", newValue.toString()) else path
    override val fileSystem: VirtualFileSystem get() = file.fileSystem
}

class VFileMoveEvent(requestor: Any?, override val file: VirtualFile, val newParent: VirtualFile) : VFileEvent(requestor) {
    val oldParent: VirtualFile? = file.parent
    override val path: String = file.path
    val oldPath: String get() = path
    val newPath: String = LocalFileSystem.childPath(newParent.path, file.name)
    override val fileSystem: VirtualFileSystem get() = file.fileSystem
}
