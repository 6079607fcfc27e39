/*
 * Implements a rename action that delegates to language servers, trying linked editing ranges
 * first and falling back to a dialog-based rename. performRename captures the project, editor,
 * file and caret offset on the EDT, then runs the rest inside a modal progress. There,
 * renameWithLinkedEditingRanges asks servers for linked ranges, and
 * performInteractiveLanguageServerRename tries rename-capable servers in turn, working out an
 * initial name and opening a dialog on the EDT. If no server can rename, it shows an unavailable
 * hint instead. performLanguageServerRename sends the final rename request and applies the
 * returned WorkspaceEdit as one write command, reporting failures as notifications.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ReadOnlyModificationException
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.refactoring.RefactoringBundle
import com.intellij.refactoring.rename.Renamer
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.features.rename.TestableRenamer
import dev.j_a.ide.lsp.api.markup.MarkupEscaping
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget
import dev.j_a.ide.lsp.impl.workspace.WorkspaceEdits
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.LinkedEditingRanges
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.Either3

/**
 * Reads the project, editor and file from the DataContext on every call rather than caching them;
 * DumbAware keeps the renamer usable while indexes are being built.
 */
internal class LanguageServerChoosingRenamer(
  private val dataContext: DataContext,
) : Renamer, TestableRenamer, DumbAware {
  override fun getPresentableText(): String = LanguageServerMessageBundle.i18n("rename.renamer.displayName")

  override fun performRename() {
    // The caret offset and data keys are captured here on the EDT before the modal progress
    // starts, so the background steps work with this fixed offset even if the caret later moves.
    ThreadingAssertions.assertEventDispatchThread()

    // If the context lacks a project, editor or file, the rename silently does nothing.
    val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
    val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
    val virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
    val document = editor.document
    val editorOffset = editor.caretModel.offset
    val fileUri = DocumentUri.of(virtualFile)

    runWithModalProgressBlocking(
      project = project,
      title = LanguageServerMessageBundle.i18n("linkedRangeRename.dialog.progress.prepare")
    ) {
      // Linked editing takes priority: the dialog-based rename only starts when no server produced
      // a non-empty set of linked ranges.
      if (!renameWithLinkedEditingRanges(
          project,
          fileUri,
          virtualFile,
          editor,
          document,
          editorOffset
        )
      ) {
        // Start the actual interactive rename.
        performInteractiveLanguageServerRename(project, virtualFile, editor, editorOffset, fileUri)
      }
    }
  }

  override fun performRename(newName: String) {
    // Test-only entry point that supplies the new name directly instead of asking the user through
    // a dialog.
    assert(ApplicationManager.getApplication().isUnitTestMode)
    ThreadingAssertions.assertEventDispatchThread()

    val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
    val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
    val virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
    val document = editor.document
    val editorOffset = editor.caretModel.offset
    val fileUri = DocumentUri.of(virtualFile)

    val servers = LanguageServerManager.getInstance(project).findServerConfigurations { server ->
      server.isSupported(
        virtualFile,
        ServerFeatures.TextDocument.rename,
        ClientFeatures.TextDocument.rename,
      )
    }
    // Unlike the interactive path, having no rename-capable server shows no hint here.
    if (servers.isEmpty()) {
      return
    }

    runWithModalProgressBlocking(
      project = project,
      title = LanguageServerMessageBundle.i18n("linkedRangeRename.dialog.progress.prepare"),
      DirectRenameInvoker(
        servers,
        this,
        fileUri,
        newName,
        document,
        editorOffset,
      )
    )
  }

  private suspend fun performInteractiveLanguageServerRename(
    project: Project,
    virtualFile: VirtualFile,
    editor: Editor,
    editorOffset: Int,
    fileUri: DocumentUri,
  ) {
    // Servers are tried in the order returned, and the first one that yields an initial name ends
    // the search.
    val renameServers =
      LanguageServerManager.getInstance(project).findServerConfigurations { server ->
        server.isSupported(
          virtualFile,
          ServerFeatures.TextDocument.rename,
          ClientFeatures.TextDocument.rename,
        )
      }

    // Carries an optional server error into the hint; it stays null when servers simply declined,
    // or when the list is empty.
    val responseError = AtomicReference<ResponseErrorException?>(null)

    try {
      val documentIdentifier = fileUri.asIdentifier()

      // A ResponseErrorException from one server leaves the loop, so the servers after it are not
      // tried.
      for (configuration in renameServers) {
        val success = performInteractiveLanguageServerRename(
          project,
          configuration,
          editor,
          editorOffset,
          virtualFile,
          documentIdentifier,
        )

        if (success) {
          return
        }
      }
    } catch (e: ResponseErrorException) {
      responseError.set(e)
    }

    // Reached when every server returned false, when none support rename, or after a response
    // error; the hint is shown on the EDT.
    withContext(
      Dispatchers.EDT,
      RenameUnavailableHint(editor, responseError)
    )
  }

  private suspend fun performInteractiveLanguageServerRename(
    project: Project,
    configuration: LanguageServerConfiguration<*>,
    editor: Editor,
    editorOffset: Int,
    virtualFile: VirtualFile,
    documentIdentifier: TextDocumentIdentifier,
  ): Boolean {
    // The position is converted with this server's own position encoding, because servers may
    // count characters differently.
    val position: Position = readAction {
      configuration.positionEncoding
        .offsetToPosition(editor.document, editorOffset)
    }

    val supportsPrepareRename = configuration.isSupported(
      virtualFile,
      ServerFeatures.TextDocument.prepareRename,
      null
    )
    val prepareRename: Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>? =
      if (supportsPrepareRename) {
        configuration.sendRequestAsync(
          PrepareRenameRequest(
            documentIdentifier,
            position
          )
        )
      } else {
        null
      }

    // If the server supports prepareRename and answers null, renaming is not possible at this
    // position, so this server is skipped. A server without prepareRename instead falls back to
    // the local identifier lookup below.
    if (supportsPrepareRename && prepareRename == null) {
      return false
    }

    val initialName = readAction {
      val editorText = editor.document.charsSequence

      // A plain Range is converted directly. A PrepareRenameResult contributes only its range, not
      // its placeholder. Default behaviour true uses the local identifier lookup, while default
      // behaviour false falls to the else branch and yields null.
      val rangeInitialName: TextRange? = when {
        prepareRename == null -> {
          configuration.descriptor.clientCustomization
            .languageSyntaxSupport
            .findIdentifierRange(editor.document, editorOffset, null)
        }

        prepareRename.isFirst -> {
          rangeToTextRange(
            configuration.positionEncoding,
            editor.document,
            prepareRename.first
          )
        }

        prepareRename.isSecond -> {
          rangeToTextRange(
            configuration.positionEncoding,
            editor.document,
            prepareRename.second.range
          )
        }

        prepareRename.isThird && prepareRename.third.isDefaultBehavior -> {
          configuration.descriptor.clientCustomization
            .languageSyntaxSupport
            .findIdentifierRange(editor.document, editorOffset, null)
        }

        else -> null
      }

      // A null range gives a null name, which makes this server report false.
      rangeInitialName?.let { it.subSequence(editorText) }?.toString()
    }

    if (initialName != null) {
      // The dialog receives this renamer and the prepared position, presumably for the later call
      // to performLanguageServerRename.
      withContext(
        Dispatchers.EDT,
        RenameDialogInvoker(
          project,
          configuration,
          initialName,
          documentIdentifier,
          position,
          this
        )
      )
      // True means a dialog was opened, whether or not the user goes on to confirm the rename.
      return true
    }

    return false
  }

  /**
   * Applies a rename request for the given [newName]. Returns whether the rename has completed
   * successfully.
   */
  suspend fun performLanguageServerRename(
    configuration: LanguageServerConfiguration<*>,
    documentIdentifier: TextDocumentIdentifier,
    position: Position,
    newName: String,
  ): Boolean {
    try {
      val edit = configuration
        .sendRequestAsync<WorkspaceEdit?>(
          RenameRequest(
            documentIdentifier,
            position,
            newName
          )
        )

      // A null edit means the server has no changes to make, and it still counts as success.
      if (edit != null) {
        // Wrapping the edit in a write command makes all changes, across every affected file, a
        // single undoable step named like the platform's own rename.
        writeCommandAction(
          configuration.project,
          RefactoringBundle.message("command.name.rename")
        ) {
          WorkspaceEdits.applyInsideWriteAction(configuration.positionEncoding, edit)
        }
      }
    } catch (e: CancellationException) {
      // Cancellation is rethrown so the coroutine stops normally instead of being reported as a
      // rename failure.
      throw e
    } catch (_: ReadOnlyModificationException) {
      configuration.descriptor.clientCustomization
        .windowUserInterfaceSupport
        .getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError)
        .createNotification(
          LanguageServerMessageBundle.i18n("rename.error.readOnlyModification.title"),
          LanguageServerMessageBundle.i18n("rename.error.readOnlyModification.content"),
          NotificationType.ERROR
        ).notify(configuration.project)
      return false
    } catch (e: ResponseErrorException) {
      val errorResponse = e.getResponseError()
      // The server's message is HTML-escaped because notification content is rendered as HTML; the
      // error code appears only in the variant that includes a message.
      val content = if (errorResponse?.message != null) {
        LanguageServerMessageBundle.i18n(
          "rename.error.serverRenameFailed.contentWithMessage",
          errorResponse.code, MarkupEscaping.escapeForHtml(errorResponse.message)
        )
      } else {
        LanguageServerMessageBundle.i18n("rename.error.serverRenameFailed.content")
      }

      configuration.descriptor.clientCustomization
        .windowUserInterfaceSupport
        .getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError)
        .createNotification(
          LanguageServerMessageBundle.i18n("rename.error.serverRenameFailed.title"),
          content,
          NotificationType.ERROR
        ).notify(configuration.project)
      return false
    }

    return true
  }


  /**
   * Asks each server that supports linkedEditingRange for ranges at the offset, in order. The
   * first server with non-empty ranges starts an in-place linked rename and the method returns
   * true. It returns false if no server answers with ranges.
   */
  private suspend fun renameWithLinkedEditingRanges(
    project: Project,
    fileUri: DocumentUri,
    virtualFile: VirtualFile,
    editor: Editor,
    document: Document,
    fileOffset: Int
  ): Boolean {
    val linkedEditingServerConfigurations =
      LanguageServerManager.getInstance(project).findServerConfigurations { server ->
        server.isSupported(
          virtualFile,
          ServerFeatures.TextDocument.linkedEditingRange,
          ClientFeatures.TextDocument.linkedEditingRanges,
        )
      }

    for (configuration in linkedEditingServerConfigurations) {
      val position = readAction {
        configuration.positionEncoding.offsetToPosition(document, fileOffset)
      }

      val params = LinkedEditingRangeParams()
      params.setTextDocument(fileUri.asIdentifier())
      params.setPosition(position)

      val linkedEditingRanges: LinkedEditingRanges? =
        configuration.sendRequestAsync(LinkedEditingRangesRequest(params))

      // A null or empty result means nothing is linked at the caret for this server, so the next
      // one is asked.
      if (linkedEditingRanges != null && linkedEditingRanges.ranges.isNotEmpty()) {
        val rangeInitialName = readAction {
          rangeToTextRange(
            configuration.positionEncoding,
            document,
            linkedEditingRanges.ranges.first()
          )
        }
        // The initial name is the text of the first range, for example "div" when the ranges cover
        // an opening and a closing tag name.
        val initialName = rangeInitialName.subSequence(document.charsSequence).toString()
        // The target records the server id and all the ranges, so the linked rename can later be
        // tied back to the same server and locations.
        val target = LinkedEditingRangeTarget(
          initialName,
          DocumentUri.of(virtualFile),
          fileOffset,
          configuration.id,
          linkedEditingRanges
        )
        // The linked rename is started on the EDT with the editor and the prepared target.
        withContext(Dispatchers.EDT, LinkedRenameInvoker(editor, target))
        return true
      }
    }

    return false
  }
}
