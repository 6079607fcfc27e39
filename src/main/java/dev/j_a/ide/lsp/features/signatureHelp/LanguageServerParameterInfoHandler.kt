package dev.j_a.ide.lsp.features.signatureHelp

import com.intellij.lang.parameterInfo.CreateParameterInfoContext
import com.intellij.lang.parameterInfo.ParameterInfoHandler
import com.intellij.lang.parameterInfo.ParameterInfoUIContext
import com.intellij.lang.parameterInfo.UpdateParameterInfoContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.FakePsiElement
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures

import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureInformation

/**
 * Implements the platform's parameter info handler; the owner element carries the signature help
 * result the server computed, and each item shown is one signature from that result.
 */
internal class LanguageServerParameterInfoHandler :
  ParameterInfoHandler<LanguageServerParameterInfoHandler.SignatureHelpFakeOwnerPsiElement, SignatureInformation>,
  DumbAware {

  override fun isWhitespaceSensitive(): Boolean {
    // FIXME is this sensible?
    return true
  }

  override fun findElementForParameterInfo(context: CreateParameterInfoContext): SignatureHelpFakeOwnerPsiElement? {
    ThreadingAssertions.assertBackgroundThread()
    // FIXME does this function robustly identify when a signature help request is in cursor context?
    val element = createParameterInfoOwnerElement(context.editor, context.file, context.offset, null)

    // A missing result, or an empty or null signature list, yields null so no hint opens at all.
    if (element != null && element.result != null && element.result.signatures?.isNotEmpty() == true) {
      // There are computed signatures to display, so pass this element & computed signatures further down.
      context.itemsToShow = element.result.signatures.toTypedArray()
      return element
    }

    return null
  }

  override fun showParameterInfo(element: SignatureHelpFakeOwnerPsiElement, context: CreateParameterInfoContext) {
    ThreadingAssertions.assertEventDispatchThread()
    ThreadingAssertions.assertReadAccess()

    // findElementForParameterInfo returns an element only when the result holds signatures, so a
    // null here breaks that contract.
    requireNotNull(element.result)

    // Returns without showing a hint if the configuration can no longer be found in this project.
    val configuration: LanguageServerConfiguration<*> = element.configuration.find(context.project) ?: return
    val descriptor = configuration.descriptor
    val offset: Int = descriptor.clientCustomization.signatureHelp.findHintOffset(context.file, context.editor, context.offset)
    context.showHint(element, offset, this)
  }

  override fun findElementForUpdatingParameterInfo(context: UpdateParameterInfoContext): SignatureHelpFakeOwnerPsiElement? {
    ThreadingAssertions.assertBackgroundThread()

    val oldElement = context.parameterOwner
    val existingOwningElement = when (oldElement) {
      is SignatureHelpFakeOwnerPsiElement -> oldElement
      else -> null
    }

    // The server is queried again only when there is no owner from this handler or the caret has
    // moved off the offset of the last request.
    if (existingOwningElement == null || existingOwningElement.requestOffset != context.offset) {
      val newElement = createParameterInfoOwnerElement(context.editor, context.file, context.offset, existingOwningElement?.result)
                         ?: return null

      // Comparing against the previous signature list decides whether the open hint stays; the
      // previous result is also sent along with the new request.
      if (newElement.result != null && newElement.result.signatures == existingOwningElement?.result?.signatures) {
        // Same signature help set still applicable at new caret offset => continue with the display of the current signature set.
        context.parameterOwner = newElement
        return newElement
      }

      // The current signature set is not applicable anymore at the new caret offset:
      // --> Do not display the current signature set anymore!
      context.parameterOwner = newElement
      // Returning null with the new owner set closes the current hint, and the preserve flag is
      // set along with it.
      context.isPreservedOnHintHidden = true
      return null

    } else {
      return existingOwningElement
    }
  }

  override fun updateParameterInfo(parameterOwner: SignatureHelpFakeOwnerPsiElement, context: UpdateParameterInfoContext) {
    ThreadingAssertions.assertBackgroundThread()

    val signatureHelp = requireNotNull(parameterOwner.result)

    // Extract the active parameter from `signatureHelp` and provide it to `context`.
    context.currentParameter = findActiveParameter(signatureHelp) ?: 0

    context.parameterOwner = parameterOwner

    // Propagate the active signature to `context`.
    context.highlightedParameter = findActiveSignature(signatureHelp)
  }

  override fun updateUI(item: SignatureInformation, context: ParameterInfoUIContext) {
    val startEndOffsets: Pair<Int, Int> = item.parameters
      ?.getOrNull(context.currentParameterIndex)
      ?.label
      ?.let { label ->
        if (label.isLeft) {
          val substring: String = label.left
          // A string label is found by its first match in the signature label, so a repeated text
          // such as "int" in "f(int a, int b)" always points at the first one.
          val startOffset: Int = item.label.indexOf(substring).takeIf { it >= 0 } ?: return@let Pair(-1, -1)

          // Turn a substring index into a signature label into a `startOffset`--`endOffset` pair, where:
          Pair(
            // `startOffset` is the 0-based index within `item.label` at which 'substring' starts,
            startOffset,
            // and `endOffset` is the 0-based index after the last char within `item.label` that belongs to 'substring'.
            startOffset + substring.length)
        } else if (label.isRight) {
          // An offset label already holds the start and end offsets within the signature label, as
          // sent by the server.
          with(label.right) { Pair(first, second) }
        } else {
          return@let Pair(-1, -1)
        }
      }
      ?: Pair(-1, -1)
    val (startOffset, endOffset) = startEndOffsets

    // A `startOffset`--`endOffset` pair of `-1` marks that there is no argument to highlight in this signature.
    val isDeprecated = false
    val isDisabled = false
    val isOutsideOfCurrentParameter = false
    context.setupUIComponentPresentation(item.label, startOffset, endOffset, isOutsideOfCurrentParameter, isDeprecated, isDisabled, context.defaultParameterColor)
  }

  /**
   * @param displayedSignatureHelp If an existing set of signatures currently is displayed, the already
   * computed signature help result is passed.
   */
  @RequiresBackgroundThread
  private fun createParameterInfoOwnerElement(editor: Editor, file: PsiFile, caretOffset: Int, displayedSignatureHelp: SignatureHelp?): SignatureHelpFakeOwnerPsiElement? {
    ThreadingAssertions.assertBackgroundThread()
    ThreadingAssertions.assertReadAccess()

    val project = file.project
    val virtualFile = file.virtualFile

    val configurations: Collection<LanguageServerConfiguration<*>> = LanguageServerManager.getInstance(project)
      .findServerConfigurations {
        it.isSupported(virtualFile, ServerFeatures.TextDocument.signatureHelp, ClientFeatures.TextDocument.signatureHelp)
      }
      .takeUnless { it.isEmpty() }
      ?: return null

    // Blocks this background thread until the servers respond, and the wait stays cancellable by
    // the platform's progress handling.
    return runBlockingCancellable(ParameterInfoOwnerElementCreator(virtualFile, configurations, displayedSignatureHelp, editor, caretOffset, file))
  }

  private fun findActiveSignature(signatureHelp: SignatureHelp): SignatureInformation? {
    // activeSignature defaults to 0 when absent, and an index out of range yields null.
    return signatureHelp.signatures?.getOrNull(signatureHelp.activeSignature ?: 0)
  }

  private fun findActiveParameter(signatureHelp: SignatureHelp): Int? {
    // The activeParameter set on the active signature wins over the top-level one.
    return findActiveSignature(signatureHelp)?.activeParameter
           ?: signatureHelp.activeParameter
  }

  data class SignatureHelpFakeOwnerPsiElement(
    private val parameterInfoSource: PsiFile,
    val requestOffset: Int,
    val configuration: LanguageServerConfigurationId,
    /**
     * A cache for the most recently computed signature help result.
     */
    val result: SignatureHelp?,
    private val offsetRange: TextRange
  ) : FakePsiElement() {
    override fun getParent(): PsiElement {
      return parameterInfoSource
    }

    override fun isValid(): Boolean {
      // Remains valid only as long as the file it was created from is valid.
      return parameterInfoSource.isValid
    }

    override fun getTextRange(): TextRange {
      return offsetRange
    }

    override fun getTextOffset(): Int {
      return offsetRange.startOffset
    }
  }
}
