// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.testFramework

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem

/** A file held in memory only. */
abstract class LightVirtualFileBase(override val name: String) : VirtualFile() {
    override val path: String get() = "/$name"
    override val fileSystem: VirtualFileSystem get() = LightFileSystem
    override val parent: VirtualFile? get() = null
    override val isDirectory: Boolean get() = false
    /**
     * Always true in this stub, whereas the platform's LightVirtualFileBase reports false once
     * setValid(false) is called.
     */
    override val isValid: Boolean get() = true
    override val isWritable: Boolean get() = true
    override val children: Array<VirtualFile> get() = emptyArray()
}

class LightVirtualFile(name: String, val content: CharSequence = "") : LightVirtualFileBase(name) {
    override fun contentsToByteArray(): ByteArray = content.toString().toByteArray(Charsets.UTF_8)
}

private object LightFileSystem : VirtualFileSystem() {
    override val protocol: String get() = "mock"
    override fun findFileByPath(path: String): VirtualFile? = null
}
