/*
 * Turns a linked-editing-range rename target into rename usages by resolving its file and server
 * configuration in the project, then mapping each server range onto that file's document.
 */
package dev.j_a.ide.lsp.features.rename.linkedEditingRange

import com.intellij.refactoring.rename.api.RenameUsage
import com.intellij.refactoring.rename.api.RenameUsageSearchParameters
import com.intellij.refactoring.rename.api.RenameUsageSearcher
import com.intellij.util.concurrency.ThreadingAssertions

import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange

class LinkedEditingRangeRenamerQueryFactory : RenameUsageSearcher {

    override fun collectImmediateResults(parameters: RenameUsageSearchParameters): Collection<RenameUsage> {
        ThreadingAssertions.assertReadAccess()
        // Another kind of target, or a file or configuration that cannot be found, yields no
        // usages instead of an error.
        val target = parameters.target as? LinkedEditingRangeTarget ?: return emptyList()
        val file = target.sourceFileUri.findPsiFile(parameters.project) ?: return emptyList()
        val configuration = target.configurationId.find(parameters.project)
            ?: return emptyList()
        val document = file.fileDocument
        return target.linkedRangesResponse.ranges.map {
            // The configuration's position encoding decides how the server's line and character
            // positions become document offsets.
            val textRange = rangeToTextRange(configuration.positionEncoding, document, it)
            LinkedEditingRenameUsage(file, textRange)
        }
    }
}
