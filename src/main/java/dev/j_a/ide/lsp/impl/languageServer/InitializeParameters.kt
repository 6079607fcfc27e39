/*
 * Builds the InitializeParams sent to a language server at startup from the client capabilities
 * and the project's workspace folders. It takes the client name and build version from the running
 * IDE, along with the IDE's process id and locale. The workspace folder list is set only when the
 * capabilities declare workspace folder support.
 */
package dev.j_a.ide.lsp.impl.languageServer

import com.intellij.DynamicBundle
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.vfs.VirtualFile

import dev.j_a.ide.lsp.api.uri.DocumentUri

import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ClientInfo
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.WorkspaceFolder

fun createDefaultInitializeParams(clientCapabilities: ClientCapabilities, workspaceFolders: Collection<VirtualFile>) = InitializeParams().also {
    // singleOrNull gives null for zero or several folders, so with two folders both rootPath and
    // rootUri stay null.
    val singleProjectFolderOrNull = workspaceFolders.singleOrNull()
    @Suppress("UnstableApiUsage") val productName = ApplicationInfo.getInstance().versionName
    val buildVersion = ApplicationInfo.getInstance().build.baselineVersion.toString()
    it.capabilities = clientCapabilities
    it.clientInfo = ClientInfo(
        "$productName (dev.j_a.lsp 0.2.2.251)",
        buildVersion
    )
    it.processId = ProcessHandle.current().pid().toInt()
    it.locale = DynamicBundle.getLocale().toLanguageTag()
    // Comparing with true treats a null workspaceFolders flag the same as false.
    it.workspaceFolders = if (clientCapabilities.workspace.workspaceFolders == true) {
        workspaceFolders.map { folder -> WorkspaceFolder(DocumentUri.of(folder).value, folder.presentableName) }
    } else {
        null
    }
    it.rootPath = singleProjectFolderOrNull?.let { folder -> DocumentUri.of(folder).uriPath }
    it.rootUri = singleProjectFolderOrNull?.let { folder -> DocumentUri.of(folder).value }
}
