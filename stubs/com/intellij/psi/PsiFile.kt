// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.psi

import com.intellij.icons.AllIcons
import com.intellij.lang.Language
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.impl.source.tree.LeafPsiElement
import javax.swing.Icon

/** What a file is viewed as: its document. */
class FileViewProvider(private val file: VirtualFile?) {
    val document: Document? get() = file?.let { FileDocumentManager.getInstance().getDocument(it) }
}

/** A file as plain text: one leaf holds all its text. */
private class PsiPlainTextFile(private val project: Project, private val virtualFile: VirtualFile) : UserDataHolderBase(), PsiFile {
    private val plainText = PsiPlainText(this)
    override fun getFirstChild(): PsiElement = plainText
    override fun findElementAt(offset: Int): PsiElement? = plainText.takeIf { offset in 0 until text.length }
    override fun getName(): String = virtualFile.name
    override fun getVirtualFile(): VirtualFile = virtualFile
    override fun getLanguage(): Language = PlainTextLanguage.INSTANCE
    override fun getViewProvider(): FileViewProvider = FileViewProvider(virtualFile)
    override fun getProject(): Project = project
    override fun getText(): String = FileDocumentManager.getInstance().getDocument(virtualFile)?.text.orEmpty()
    override fun getTextRange(): TextRange = TextRange(0, text.length)
    override fun isValid(): Boolean = virtualFile.isValid
    override fun getIcon(flags: Int): Icon = AllIcons.FileTypes.Text
    override fun toString(): String = "PsiFile:$name"
}

/** The whole text of a plain file. */
private class PsiPlainText(private val file: PsiFile) : LeafPsiElement() {
    override fun getProject(): Project = file.project
    override fun getContainingFile(): PsiFile = file
    override fun getParent(): PsiElement = file
    override fun getText(): String = file.text
    override fun getTextRange(): TextRange = file.textRange
    override fun isValid(): Boolean = file.isValid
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
    fun isUncommited(document: Document): Boolean = false

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PsiDocumentManager = project.getService(PsiDocumentManager::class.java)
    }
}
