// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.platform.workspace.storage.url

/** The URL of a file, kept whether or not the file exists. */
interface VirtualFileUrl {
    val url: String

    /** The last part of the URL. */
    val fileName: String get() = url.substringAfterLast('/')
}

/** Makes the [VirtualFileUrl]s of a project. */
interface VirtualFileUrlManager {
    fun getOrCreateFromUrl(url: String): VirtualFileUrl
}
