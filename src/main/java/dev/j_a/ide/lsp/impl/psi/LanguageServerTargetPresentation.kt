/*
 * Builds the TargetPresentation entries shown for language-server targets, and every entry point
 * asserts read access. The three `of` overloads feed into one another. The symbol form looks up
 * the configuration. The range form finds the document, turns the LSP range into a text range
 * using the server's position encoding, and uses the text in that range as the name and its start
 * line as the target line. The name form builds the final entry from the file icon, the
 * project-relative path, the location text and the background color.
 */
package dev.j_a.ide.lsp.impl.psi

import com.intellij.codeInsight.navigation.fileLocation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.BaseProjectDirectories.Companion.getBaseDirectories
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.VfsPresentationUtil
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.references.symbol.LanguageServerSymbol
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.Range

object LanguageServerTargetPresentation {
    private fun findRelativeProjectPath(
        project: Project,
        virtualFile: VirtualFile?,
        targetLine: Int?,
    ): String? {
        if (virtualFile == null) return null
        val relativePath =
            project.getBaseDirectories().firstNotNullOfOrNull { baseDir ->
                VfsUtilCore.getRelativeLocation(virtualFile, baseDir)
            }
        if (relativePath == null) return null
        return if (targetLine == null) relativePath else "$relativePath:${targetLine + 1}"
    }

    /**
     * Built once on first use and then shared by every caller that needs a fallback.
     */
    val invalidTargetPresentation: TargetPresentation by lazy {
        TargetPresentation
            .builder(LanguageServerMessageBundle.i18n("targetPresentation.invalid.name"))
            .presentation()
    }

    fun of(symbol: LanguageServerSymbol): TargetPresentation {
        ThreadingAssertions.assertReadAccess()
        // The symbol's own text becomes the name, and no line is passed, so the container text has
        // no line suffix.
        val configuration = symbol.configurationId.find(symbol.project) ?: return invalidTargetPresentation
        return of(
            symbol.project,
            configuration,
            symbol.documentUri,
            symbol.symbolText,
        )
    }

    fun of(
        project: Project,
        configuration: LanguageServerConfiguration<*>,
        targetDocumentUri: DocumentUri,
        targetRange: Range
    ): TargetPresentation? {
        ThreadingAssertions.assertReadAccess()
        // Returns null instead of the invalid presentation, so the caller chooses the fallback.
        val targetDocument = targetDocumentUri.findDocument(project) ?: return null
        val identifierTextRange = rangeToTextRange(
            configuration.positionEncoding, targetDocument, targetRange
        )
        return of(
            project,
            configuration,
            targetDocumentUri,
            identifierTextRange.subSequence(targetDocument.charsSequence).toString(),
            targetRange.start.line,
        )
    }

    fun of(
        project: Project,
        configuration: LanguageServerConfiguration<*>,
        targetDocumentUri: DocumentUri,
        targetElementName: String,
        targetLine: Int? = null,
    ): TargetPresentation {
        ThreadingAssertions.assertReadAccess()
        // True on the dispatch thread, where the costlier location text and background color are
        // skipped.
        val onDispatchThread = ApplicationManager.getApplication().isDispatchThread
        val targetFile = targetDocumentUri.findLocalFile()
        val relativePath = findRelativeProjectPath(project, targetFile, targetLine)
        // The icon comes from the client's navigation customization and is null when the URI has
        // no local file.
        val fileIcon = targetFile?.let {
            configuration.descriptor.clientCustomization.navigationSupport.fileIcon(
                project,
                it
            )
        }
        // location text and background color are not computed on the EDT
        val locationText = if (targetFile != null && !onDispatchThread) fileLocation(project, targetFile) else null
        val backgroundColor = if (targetFile != null && !onDispatchThread)
            VfsPresentationUtil.getFileBackgroundColor(project, targetFile) else null

        return TargetPresentation.builder(targetElementName)
            .icon(fileIcon)
            .containerText(relativePath)
            .locationText(locationText?.text, locationText?.icon)
            .backgroundColor(backgroundColor)
            .presentation()
    }

}
