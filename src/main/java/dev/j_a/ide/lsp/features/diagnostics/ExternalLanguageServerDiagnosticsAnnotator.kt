package dev.j_a.ide.lsp.features.diagnostics

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.ui.JBColor
import com.intellij.util.concurrency.ThreadingAssertions

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.features.codeAction.LanguageServerActionAdapter
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.codeAction.LanguageServerActionAdapters
import dev.j_a.ide.lsp.features.codeAction.LanguageServerCodeActionCache
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange

import java.awt.Font

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.CodeActionTriggerKind
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.TextDocumentIdentifier

internal class ExternalLanguageServerDiagnosticsAnnotator :
  ExternalAnnotator<AnnotatorInputData, AnnotatorDiagnostics>() {

  /**
   * Diagnostics come from the language server, not from indexes, so they are shown during indexing
   * too.
   */
  override fun isDumbAware(): Boolean = true

  override fun collectInformation(file: PsiFile, editor: Editor, hasErrors: Boolean): AnnotatorInputData? {
    val virtualFile = file.virtualFile
    if (virtualFile == null) return null
    // The versioned identifier pins the document state these diagnostics belong to, so apply can
    // discard results once the text has changed. A file that yields no identifier gets no
    // annotation pass.
    val documentIdentifier = DocumentUri.versioned(virtualFile) ?: return null
    return AnnotatorInputData(file.project, file, virtualFile, documentIdentifier)
  }

  override fun doAnnotate(collectedInfo: AnnotatorInputData?): AnnotatorDiagnostics? {
    ThreadingAssertions.assertBackgroundThread()

    collectedInfo ?: return null
    val project = collectedInfo.project
    val file = collectedInfo.file
    // The project or file may be gone by the time this background pass runs.
    if (project.isDisposed || !file.isValid) return null

    // Blocks this background thread on the suspend code actions, but stays cancellable, so a new
    // highlighting pass can abort it.
    return runBlockingCancellable {
      // Results from a server whose configuration can no longer be found are dropped. A list is
      // still built per remaining server, even if it is empty.
      val diagnosticsMap = LanguageServerDiagnosticService.getInstance(project).diagnostics(file).mapNotNull { (id, diagnostics) ->
        val serverConfiguration = id.find(project) ?: return@mapNotNull null

        val diagnosticWithCodeActions =
          loadDiagnosticsCodeActions(project, serverConfiguration, file, collectedInfo.documentIdentifier, diagnostics)

        id to diagnosticWithCodeActions
      }.toMap()

      AnnotatorDiagnostics(collectedInfo.documentIdentifier, diagnosticsMap)
    }
  }

  override fun apply(file: PsiFile, result: AnnotatorDiagnostics?, holder: AnnotationHolder) {
    result ?: return
    val project = file.project
    // apply runs later than doAnnotate, so disposal is checked once more.
    if (project.isDisposed || !file.isValid) return

    // The diagnostics were collected for the document version captured in collectInformation. If
    // the document has been edited since then, the versioned identifier differs, and their ranges
    // would point at shifted text, so nothing is applied.
    val document = PsiDocumentManager.getInstance(project).getDocument(file)?.takeIf { d ->
      DocumentUri.versioned(file.virtualFile, document = d) == result.documentIdentifier
    } ?: return

    result.diagnostics.forEach { (id, diagnostics) ->
      val serverConfiguration = id.find(project) ?: return@forEach
      diagnostics.forEach { diagnostic ->
        applyDiagnostic(holder, serverConfiguration, file, document, diagnostic)
      }
    }
  }

  /**
   * Load the diagnostics with the associated codeActions.
   *
   * @param project the intellij project
   * @param serverConfiguration the server configuration on which to compute the code actions.
   * @param virtualFile the vfs file.
   * @param documentIdentifier the stale document identifier.
   * @param diagnostics the available stale diagnostics.
   *
   * @return the diagnostics with the available codeActions. The code actions are empty if the
   *         language server does not support codeActions in the provided virtualFile.
   */
  private suspend fun loadDiagnosticsCodeActions(
    project: Project,
    serverConfiguration: LanguageServerConfiguration<*>,
    virtualFile: VirtualFile,
    documentIdentifier: TextDocumentIdentifier,
    diagnostics: List<Diagnostic>
  ): List<DiagnosticWithCodeActions> {
    ThreadingAssertions.assertBackgroundThread()

    // check if the languageServer supports codeActions on this virtualFile.
    val supportCodeActions = serverConfiguration.isSupported(
      virtualFile,
      serverFeature = ServerFeatures.TextDocument.codeAction,
      clientFeature = ClientFeatures.TextDocument.codeAction
    )

    return diagnostics.map { diagnostic ->
      // check for cancellation when looping.
      coroutineContext.ensureActive()

      val codeActions = when (supportCodeActions) {
        false -> emptyList() // code actions not implemented for this server, do not query the server.
        true -> fetchDiagnosticsCodeActions(
          diagnostic,
          project,
          serverConfiguration,
          documentIdentifier,
        )
      }

      DiagnosticWithCodeActions(diagnostic, codeActions)
    }
  }

  /**
   * Retrieves the quickfixes available for the [diagnostic] from the [serverConfiguration].
   *
   * @param diagnostic the diagnostic to retrieve the quick-fixes for.
   * @param project the project to retrieve the codeActions.
   * @param serverConfiguration the language server configuration to retrieve the codeActions.
   * @param documentIdentifier the document identifier to retrieve the codeActions for.
   *
   * @return the list of retrieved codeActions, empty list if codeActions are not provided by the server.
   */
  private suspend fun fetchDiagnosticsCodeActions(
    diagnostic: Diagnostic,
    project: Project,
    serverConfiguration: LanguageServerConfiguration<*>,
    documentIdentifier: TextDocumentIdentifier,
  ): List<LanguageServerActionAdapter> {
    val codeActionParams = CodeActionParams(
      documentIdentifier,
      diagnostic.range,
      CodeActionContext().apply {
        // The request carries exactly this diagnostic, so the returned actions belong to it and
        // not to overlapping diagnostics in the same range.
        this.diagnostics = listOf(diagnostic)
        // Only quickfix actions are requested, because these become fixes attached to a single
        // diagnostic, not general refactorings.
        only = listOf("quickfix")
        triggerKind = CodeActionTriggerKind.Invoked
      }
    )

    val codeActions = LanguageServerCodeActionCache
      .loadCodeActions(project, serverConfiguration, codeActionParams)
      ?: return emptyList()

    return codeActions.map { LanguageServerActionAdapters.of(serverConfiguration.id, it) }
  }

  private fun applyDiagnostic(
    holder: AnnotationHolder,
    serverConfiguration: LanguageServerConfiguration<*>,
    file: PsiFile,
    document: Document,
    diagnosticWithCodeActions: DiagnosticWithCodeActions,
    showDebugInformation: Boolean = false
  ) {
    val annotatorSupport = serverConfiguration.descriptor.clientCustomization.diagnostics
    val wordSelectionSupport = serverConfiguration.descriptor.clientCustomization.wordSelectionSupport

    val diagnostic = diagnosticWithCodeActions.diagnostic
    val codeActions = diagnosticWithCodeActions.codeActions
    val severity = annotatorSupport.toHighlightSeverity(diagnostic.severity)
    val tooltip = annotatorSupport.createHtmlTooltip(diagnostic)
    // LSP positions are counted in the server's negotiated encoding and must be converted to
    // document offsets with that same encoding.
    val diagnosticTextRange = diagnostic.let { rangeToTextRange(serverConfiguration.positionEncoding, document, it.range) }
    // The customization may widen or adjust the raw range, for example to a word boundary.
    val range = annotatorSupport.diagnosticTextRange(file, document, wordSelectionSupport, diagnostic, diagnosticTextRange)

    holder.newAnnotation(severity, annotatorSupport.createMessage(diagnostic))
      .range(range)
      .tooltip(tooltip)
      .let { annotationBuilder -> annotatorSupport.toHighlightType(diagnostic)?.let { annotationBuilder.highlightType(it) } ?: annotationBuilder }
      .let { annotationBuilder ->
        annotatorSupport.registerQuickFixes(
          annotationBuilder,
          diagnostic,
          codeActions
        )
      }
      .let { annotationBuilder ->
        annotatorSupport.postProcessAnnotation(
          annotationBuilder,
          diagnostic
        )
      }
      .create()

    // Adds a second, boxed annotation over the same range that shows the raw diagnostic. It is off
    // by default.
    if (showDebugInformation) {
      holder.newAnnotation(
        HighlightSeverity.INFORMATION,
        diagnostic.toString()
      )
        .range(range)
        .enforcedTextAttributes(TextAttributes(null, null, JBColor.GREEN, EffectType.BOXED, Font.PLAIN))
        .create()
    }
  }
}
