/*
 * Points at a range inside a document, which a language server reported as a Location or a
 * LocationLink. Both factories turn their input into the same URI and range form, so the rest of
 * the class does not care where the range came from. navigateToTarget opens the file on the
 * dispatch thread. createTargetPresentation, called under a read lock, builds the popup entry and
 * falls back to the shared invalid presentation when the configuration or the document cannot be
 * found. Equality compares all four fields.
 */
package dev.j_a.ide.lsp.impl.psi

import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.concurrency.annotations.RequiresReadLock
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.Range

data class LanguageServerNavigationTarget private constructor(
    val configurationId: LanguageServerConfigurationId,
    val documentUri: DocumentUri,
    val targetRange: Range,
    val sourceElementName: String,
) {

    companion object {
        fun of(
            configurationId: LanguageServerConfigurationId,
            location: Location,
            sourceElementName: String
        ) = LanguageServerNavigationTarget(
            configurationId,
            DocumentUri.of(location.uri),
            location.range,
            sourceElementName
        )

        /**
         * For a link, the selection range is used rather than the full targetRange, so navigation
         * lands on the identifier itself.
         */
        fun of(
            configurationId: LanguageServerConfigurationId,
            location: LocationLink,
            sourceElementName: String
        ) = LanguageServerNavigationTarget(
            configurationId,
            DocumentUri.of(location.targetUri),
            location.targetSelectionRange,
            sourceElementName
        )
    }

    @RequiresEdt
    fun navigateToTarget(project: Project, requestFocus: Boolean): Boolean {
        ThreadingAssertions.assertEventDispatchThread()
        // Returns false with nothing opened when the URI has no local file; otherwise it navigates
        // and returns true.
        val targetFile = documentUri.findLocalFile() ?: return false
        // The start of the LSP range is converted with the server's position encoding; without the
        // server or the document, its line and character are taken as they are.
        val document = documentUri.findDocument(project)
        val encoding = configurationId.find(project)?.positionEncoding
        val descriptor = if (document != null && encoding != null) {
            OpenFileDescriptor(project, targetFile, encoding.positionToOffset(document, targetRange.start))
        } else {
            // Without an encoding, the LSP character is passed on as a column, which can differ
            // from the offset when the line holds characters outside the encoding's single-unit
            // range.
            OpenFileDescriptor(project, targetFile, targetRange.start.line, targetRange.start.character)
        }
        descriptor.navigate(requestFocus)
        return true
    }

    @RequiresReadLock
    fun createTargetPresentation(project: Project): TargetPresentation {
        val configuration = configurationId.find(project)
            ?: return LanguageServerTargetPresentation.invalidTargetPresentation
        return LanguageServerTargetPresentation.of(
            project,
            configuration,
            documentUri,
            targetRange
        ) ?: return LanguageServerTargetPresentation.invalidTargetPresentation
    }
}
