/*
 * Finds usage targets at the editor caret by asking each language server that supports
 * go-to-definition for the file where the symbol under the caret is defined. Each server is
 * handled in turn: caret position, element range and name are read from PSI in one read action,
 * the definition ranges are then loaded outside any read action, and a second read action turns
 * each range into a PSI file and text range. Every definition becomes a target, and targets from
 * all servers go into one array.
 */
package dev.j_a.ide.lsp.features.references.usage

import com.intellij.find.findUsages.PsiElement2UsageTargetAdapter
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.usages.UsageTarget
import com.intellij.usages.UsageTargetProvider
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.features.definition.LanguageServerDefinitionService
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import dev.j_a.ide.lsp.positionEncoding.textRangeToRange

class LanguageServerUsageTargetProvider : UsageTargetProvider, DumbAware {
  override fun getTargets(editor: Editor, file: PsiFile): Array<UsageTarget>? {
    // Must run on a background thread under read access, because runBlockingCancellable blocks the
    // calling thread until every server has answered.
    ThreadingAssertions.assertBackgroundThread()
    ThreadingAssertions.assertReadAccess()
    val project = editor.project ?: file.project
    val virtualFile = file.virtualFile ?: return null
    val configurations = LanguageServerManager.getInstance(project).findServerConfigurations { configuration ->
      configuration.isSupported(virtualFile, ServerFeatures.TextDocument.goToDefinition, ClientFeatures.TextDocument.goToDefinition)
    }
    // No server supports go-to-definition for this file, so no targets are offered.
    if (configurations.isEmpty()) return null

    return runBlockingCancellable {
      val offset = editor.caretModel.offset
      val document = file.fileDocument
      val documentUri = DocumentUri.of(virtualFile)
      buildList {
        for (configuration in configurations) {
          val support = configuration.descriptor.clientCustomization.languageSyntaxSupport
          // PSI and document reads must happen under a read action; the Triple is unpacked into
          // the three values the definition request needs.
          val (position, selectionRange, symbolName) = readAction {
            val position = configuration.positionEncoding.offsetToPosition(document, offset)
            // Without a recognized element the range is empty at the caret, e.g. caret 120 gives
            // TextRange(120, 120).
            val range = support.findElementRange(file, offset) ?: TextRange(offset, offset)
            val lspRange = textRangeToRange(configuration.positionEncoding, document, range)
            val name = support.findElementName(file, offset, document)
            Triple(position, lspRange, name)
          }
          // This request runs outside readAction, so no read lock is held while waiting for the
          // server's reply.
          val definitionRanges = LanguageServerDefinitionService.getInstance()
            .loadDefinitionRanges(project, configuration, documentUri, position, selectionRange, false)
          readAction {
            definitionRanges?.forEach { definitionRange ->
              val definitionFile = definitionRange.documentUri.findPsiFile(project) ?: return@forEach
              val definitionDocument = definitionFile.fileDocument
              val definitionTextRange = rangeToTextRange(configuration.positionEncoding, definitionDocument, definitionRange.range)
              val target = LanguageServerUsageTargetElement(
                configuration.id,
                definitionFile,
                definitionTextRange,
                symbolName,
                null,
              )
              // Targets are not deduplicated, so two servers reporting the same definition give
              // two targets.
              add(PsiElement2UsageTargetAdapter(target, false))
            }
          }
        }
      }.toTypedArray()
    }
  }
}
