/*
 * Wraps a language server's workspace symbol, given either as a `WorkspaceSymbol` or as an older
 * `SymbolInformation`, as an IDE navigation item that also supplies its own list presentation.
 * Both secondary constructors reduce their input to a name, kind, container, target URI and
 * optional range. Only the `WorkspaceSymbol` path keeps the original symbol for later resolution.
 * On `navigate`, a missing range is fetched from the server under a blocking modal progress, and
 * the range start is then turned into a document offset.
 */
package dev.j_a.ide.lsp.features.workspaceSymbol

import com.intellij.navigation.ItemPresentation
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.uri.DocumentUri

import javax.swing.Icon

import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.WorkspaceSymbol

data class LanguageServerNavigationItem private constructor(
    val project: Project,
    val serverConfiguration: LanguageServerConfiguration<*>,
    private val file: VirtualFile,
    private val name: String,
    private val kind: SymbolKind,
    private val containerName: String?,
    val targetUri: DocumentUri,
    private val targetRange: Range?,
    private val targetResolveData: WorkspaceSymbol? = null
) : NavigationItem, ItemPresentation {
  /**
   * The URI and range come from the symbol's `location` either-value. When only the right side is
   * present, the range is null and the kept symbol lets `navigate` resolve it later.
   */
  constructor(
      project: Project,
      serverConfiguration: LanguageServerConfiguration<*>,
      file: VirtualFile,
      symbol: WorkspaceSymbol
  ) : this(
      project,
      serverConfiguration,
      file,
      symbol.name,
      symbol.kind,
      symbol.containerName,
      workspaceSymbolUri(symbol),
      workspaceSymbolRange(symbol),
      symbol)

  /**
   * `SymbolInformation` supplies a full location, so no resolve data is stored and `navigate`
   * never sends a request for these items.
   */
  constructor(
      project: Project,
      serverConfiguration: LanguageServerConfiguration<*>,
      file: VirtualFile,
      symbol: SymbolInformation
  ) : this(
      project,
      serverConfiguration,
      file,
      symbol.name,
      symbol.kind,
      symbol.containerName,
      DocumentUri.of(symbol.location.uri),
      symbol.location.range)

  override fun getName(): String = name

  override fun getPresentation(): ItemPresentation = this

  override fun canNavigate() = true

  override fun getPresentableText(): String = name

  /**
   * The icon is computed on the first `getIcon` call and then reused for the item's lifetime.
   */
  private val icon: Icon by lazy { serverConfiguration.descriptor.clientCustomization.symbolKindSupport.icon(kind) }

  private fun getUriFilePath() = targetUri.uriPath

  override fun getIcon(unused: Boolean) = icon

  /**
   * This shows the container name when the server gave one, for example an enclosing class, and
   * otherwise the target URI path.
   */
  override fun getLocationString() = containerName ?: getUriFilePath()

  override fun navigate(requestFocus: Boolean) {
    // Symbols reported without a range are resolved by the server on demand
    val targetRange =
        if (targetRange == null && targetResolveData != null) {
          resolveServerLocation(targetResolveData)
        } else {
          targetRange
        }
    // Without a range the file opens at its start instead of failing; a range start is converted
    // with the server's position encoding.
    val targetStartPoint = targetRange?.start
    val document = FileDocumentManager.getInstance().getDocument(file)
    OpenFileDescriptor(
            project, file, targetStartPoint?.let { start -> document?.let { serverConfiguration.positionEncoding.positionToOffset(it, start) } } ?: 0)
        .navigate(requestFocus)
  }

  /**
   * If the symbol already has a left-side range, that range is reused without a request. Otherwise
   * the server is asked to resolve the symbol. A null location gives null. A URI-only result is
   * logged as an error and also gives null, so `navigate` opens the file at offset 0.
   */
  private fun resolveServerLocation(symbol: WorkspaceSymbol): Range? =
      runWithModalProgressBlocking(
          project, LanguageServerMessageBundle.i18n("goToSymbol.resolvingServerLocation.title")) {
        val location =
            if (symbol.location?.left?.range != null) {
              symbol.location
            } else {
              serverConfiguration.sendRequestAsync {
                it.workspaceService.resolveWorkspaceSymbol(symbol)?.location
              }
            }
        if (location == null) {
          null
        } else if (location.isLeft) {
          location.left.range
        } else {
          serverConfiguration.logger.error(
              "Resolved workspace symbol is of wrong kind. Input: $symbol, result: $location")
          null
        }
      }
}

/**
 * The left-side URI takes priority over the right-side URI. If neither exists, construction
 * throws, so every item has a target URI.
 */
private fun workspaceSymbolUri(symbol: WorkspaceSymbol) =
    when {
      symbol.location?.left?.uri != null -> DocumentUri.of(symbol.location.left.uri)
      symbol.location?.right?.uri != null -> DocumentUri.of(symbol.location.right.uri)
      else -> throw IllegalStateException("Missing URI in workspace symbol: $symbol")
    }

/**
 * This is null whenever the location is the right-side, URI-only variant.
 */
private fun workspaceSymbolRange(symbol: WorkspaceSymbol) =
    symbol.location?.left?.range
