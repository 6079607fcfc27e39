/*
 * Asks each language server whose configuration supports type definitions for the editor's file
 * where the type at a caret offset is defined, and turns the answers into navigation targets.
 * findTypeDefinitions selects those configurations, then inside a cancellable blocking call reads
 * the element name and request position under read actions, sends the request and hands any reply
 * to asNavigationTargets. Results from all servers are joined, and null stands for no result.
 */
package dev.j_a.ide.lsp.features.typeDefinition

import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.psi.PsiElement
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.impl.psi.LanguageServerNavigationTarget
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.TypeDefinitionParams
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.CancellationException

object LanguageServerTypeDefinition {

  fun findTypeDefinitions(editor: Editor?, symbol: PsiElement, offset: Int): List<LanguageServerNavigationTarget>? {
    // Blocks on server requests, so callers must be on a background thread.
    ThreadingAssertions.assertBackgroundThread()
    // Without an editor there is no document to convert the offset against, so the lookup returns
    // null rather than an empty list.
    if (editor == null)
      return null
    val project = editor.project ?: symbol.project
    val psiFile = symbol.containingFile ?: return null
    val virtualFile = editor.virtualFile ?: return null
    // An empty match becomes null, so no request is started when no server supports type
    // definitions for this file.
    val configurations = LanguageServerManager.getInstance(project).findServerConfigurations {
      it.isSupported(virtualFile, ServerFeatures.TextDocument.typeDefinition, ClientFeatures.TextDocument.typeDefinition)
    }.takeIf { it.isNotEmpty() } ?: return null
    val document = editor.document
    return runBlockingCancellable {
      configurations.flatMap { configuration ->
        val sourceElementName = readAction {
          configuration.descriptor.clientCustomization.languageSyntaxSupport.findElementName(psiFile, offset, document)
        }
        val params = readAction {
          TypeDefinitionParams(
            DocumentUri.of(virtualFile).asIdentifier(),
            configuration.positionEncoding.offsetToPosition(document, offset),
          )
        }
        // Cancellation is rethrown so the blocking call can stop; any other failure is logged and
        // yields null, so one failing server drops out without hiding the other servers' results.
        val result = configuration.sendRequestAsync { server ->
          try {
            server.textDocumentService.typeDefinition(params)
          } catch (e: CancellationException) {
            throw e
          } catch (e: Exception) {
            configuration.logger.debug("Failed to fetch type definition for ${configuration.id}", e)
            null
          }
        }
        result?.let { asNavigationTargets(configuration, it, sourceElementName) } ?: emptyList()
      }.takeIf { it.isNotEmpty() }
    }
  }

  private fun asNavigationTargets(
    configuration: LanguageServerConfiguration<*>,
    result: Either<List<Location>, List<LocationLink>>,
    sourceElementName: String,
  ): Collection<LanguageServerNavigationTarget> {
    // Replies are either plain Locations or LocationLinks; both become targets tagged with the
    // server id and the source element name.
    return when {
      result.isLeft -> result.left.map { location ->
        LanguageServerNavigationTarget.of(configuration.id, location, sourceElementName)
      }

      result.isRight -> result.right.map { targetLocationLink ->
        LanguageServerNavigationTarget.of(configuration.id, targetLocationLink, sourceElementName)
      }

      else -> emptyList()
    }
  }
}
