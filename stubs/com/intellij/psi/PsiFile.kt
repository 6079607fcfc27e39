// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.psi

import com.intellij.icons.AllIcons
import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Iconable
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

interface PsiElement : UserDataHolder {
    val project: Project
    val text: String
    val textRange: TextRange
    val isValid: Boolean
    val containingFile: PsiFile

    /** The stand-in's PSI has no syntax tree: an element is its own node. */
    val node: ASTNode get() = object : ASTNode {
        override val psi: PsiElement get() = this@PsiElement
    }
}

interface PsiNamedElement : PsiElement {
    val name: String?
}

/** A file as plain text: the text of its document. */
interface PsiFile : PsiNamedElement, Iconable {
    override val name: String
    val virtualFile: VirtualFile?
    val language: Language
    val viewProvider: FileViewProvider
    val isWritable: Boolean get() = virtualFile?.isWritable == true
    override val containingFile: PsiFile get() = this
}

/** What a file is viewed as: its document. */
class FileViewProvider(private val file: VirtualFile?) {
    val document: Document? get() = file?.let { FileDocumentManager.getInstance().getDocument(it) }
}

private class PsiPlainTextFile(override val project: Project, override val virtualFile: VirtualFile) : UserDataHolderBase(), PsiFile {
    override val name: String get() = virtualFile.name
    override val language: Language get() = PlainTextLanguage.INSTANCE
    override val viewProvider: FileViewProvider get() = FileViewProvider(virtualFile)
    override val text: String get() = FileDocumentManager.getInstance().getDocument(virtualFile)?.text.orEmpty()
    override val textRange: TextRange get() = TextRange(0, text.length)
    override val isValid: Boolean get() = virtualFile.isValid
    override fun getIcon(flags: Int): Icon = AllIcons.FileTypes.Text
    override fun toString(): String = "PsiFile:$name"
}

/** One PsiFile per file of the project. */
@Service(Service.Level.PROJECT)
class PsiManager(private val project: Project) {
    private val files = HashMap<VirtualFile, PsiFile>()

    /** The file's PsiFile, null for a folder or a deleted file. */
    fun findFile(file: VirtualFile): PsiFile? = synchronized(files) {
        files[file] ?: if (file.isDirectory || !file.isValid) null else PsiPlainTextFile(project, file).also { files[file] = it }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)
    }
}

/** PSI is the document text itself, so documents are always committed. */
@Service(Service.Level.PROJECT)
class PsiDocumentManager(private val project: Project) {
    fun getDocument(file: PsiFile): Document? = file.virtualFile?.let { FileDocumentManager.getInstance().getDocument(it) }
    fun getPsiFile(document: Document): PsiFile? = FileDocumentManager.getInstance().getFile(document)?.let { PsiManager.getInstance(project).findFile(it) }
    fun commitAllDocuments() {}

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PsiDocumentManager = project.getService(PsiDocumentManager::class.java)
    }
}
