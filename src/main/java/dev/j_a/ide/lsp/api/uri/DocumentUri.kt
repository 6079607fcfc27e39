package dev.j_a.ide.lsp.api.uri

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import java.net.URI
import java.nio.file.Paths

/**
 * The URI of a document as a language server knows it. `file:` URIs are kept in one canonical form, so
 * the same file always gives an equal [DocumentUri], however a server encoded it.
 */
class DocumentUri private constructor(
    /** The URI text. */
    val value: String,
) {
    /** The decoded path of the URI, a file-system path for `file:` URIs. */
    val uriPath: String
        get() = runCatching { URI(value).path }.getOrNull() ?: value

    /**
     * Only `file:` URIs are matched to local files; every other scheme resolves to null.
     */
    private val isLocal: Boolean get() = value.startsWith("file:")

    fun asIdentifier(): TextDocumentIdentifier = TextDocumentIdentifier(value)

    fun versioned(version: Int): VersionedTextDocumentIdentifier = VersionedTextDocumentIdentifier(value, version)

    /** The local file of this URI, null for other schemes or a missing file. */
    fun findLocalFile(): VirtualFile? = if (isLocal) LocalFileSystem.getInstance().findFileByPath(uriPath) else null

    /** The folder that directly contains this URI's file, null when it does not exist. */
    fun findLocalParentDirectory(): VirtualFile? =
        if (isLocal) Paths.get(uriPath).parent?.let { LocalFileSystem.getInstance().findFileByPath(it.toString()) } else null

    /** The last segment of the path. */
    fun getUriFileName(): String = uriPath.trimEnd('/').substringAfterLast('/')

    /**
     * Null for non-local URIs, missing files, and files that have no document.
     */
    fun findDocument(): Document? = findLocalFile()?.let { FileDocumentManager.getInstance().getDocument(it) }

    /** The document of this URI; documents are the same in every project. */
    fun findDocument(project: Project): Document? = findDocument()

    /**
     * The PSI file depends on the project, unlike the document.
     */
    fun findPsiFile(project: Project): PsiFile? = findLocalFile()?.let { PsiManager.getInstance(project).findFile(it) }

    /**
     * The text is compared as is, so two spellings of one file are only equal once `of` has
     * canonicalized them.
     */
    override fun equals(other: Any?): Boolean = other is DocumentUri && other.value == value

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = value

    /**
     * A `file:` URI that Paths.get rejects, e.g. one with an authority or a query, is kept exactly
     * as sent.
     */
    companion object {
        /** A URI sent by a server; `file:` URIs are brought into the canonical form. */
        @JvmStatic
        fun of(uri: String): DocumentUri =
            if (uri.startsWith("file:")) runCatching { ofLocalPath(Paths.get(URI(uri)).toString()) }.getOrElse { DocumentUri(uri) }
            else DocumentUri(uri)

        /**
         * Local files go through ofLocalPath, like server URIs; other file systems keep their VFS
         * url unchanged.
         */
        @JvmStatic
        fun of(file: VirtualFile): DocumentUri =
            if (file.fileSystem is LocalFileSystem) ofLocalPath(file.path) else DocumentUri(file.url)

        /** The URI of [file], null when it has no virtual file. */
        @JvmStatic
        fun of(file: PsiFile): DocumentUri? = file.virtualFile?.let { of(it) }

        /**
         * Goes through of(String), so an identifier is canonicalized like any server URI.
         */
        @JvmStatic
        fun of(identifier: TextDocumentIdentifier): DocumentUri = of(identifier.uri)

        @JvmStatic
        fun ofLocalPath(path: String): DocumentUri =
            DocumentUri(URI("file", "", path.replace('\\', '/'), null, null).toASCIIString())

        /** The URI of [file] with the current version of its [document]. */
        @JvmStatic
        fun versioned(file: VirtualFile, document: Document): VersionedTextDocumentIdentifier =
            of(file).versioned(lspVersionOf(document))

        /** The URI of [file] with the current version of [document] (by default its own), null without either. */
        @JvmStatic
        @JvmName("versionedOrNull")
        fun versioned(
            file: VirtualFile?,
            document: Document? = file?.let { FileDocumentManager.getInstance().getDocument(it) },
        ): VersionedTextDocumentIdentifier? = if (file != null && document != null) versioned(file, document) else null

        /** The version of [document] sent to servers; every change raises it by one. */
        @JvmStatic
        fun lspVersionOf(document: Document): Int = (document as DocumentEx).modificationSequence
    }
}
