// Stand-in for the IntelliJ Platform: only the members this project calls.
package com.intellij.find.actions

import com.intellij.codeInsight.hint.HintManager
import com.intellij.find.findUsages.FindUsagesHandlerFactory
import com.intellij.find.findUsages.FindUsagesOptions
import com.intellij.find.findUsages.PsiElement2UsageTargetAdapter
import com.intellij.find.usages.api.PsiUsage
import com.intellij.find.usages.api.SearchTarget
import com.intellij.find.usages.api.UsageOptions
import com.intellij.find.usages.api.UsageSearchParameters
import com.intellij.find.usages.symbol.SymbolSearchTargetFactory
import com.intellij.model.Symbol
import com.intellij.model.psi.impl.targetSymbols
import com.intellij.model.search.SearchService
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.impl.ComponentManagerImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.ElementDescriptionUtil
import com.intellij.psi.PsiFile
import com.intellij.usageView.UsageInfo
import com.intellij.usageView.UsageViewTypeLocation
import com.intellij.usages.UsageTarget
import com.intellij.usages.UsageView
import com.intellij.usages.UsageViewManager
import com.intellij.usages.UsageTargetProvider
import com.intellij.usages.impl.rules.UsageTypeProvider
import com.intellij.usages.impl.rules.UsageTypeProviderEx
import com.intellij.util.Processor
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Find Usages at the caret. The symbols there give search targets (`com.intellij.lang.symbolSearchTarget`), whose usages
 * the `com.intellij.searcher` extensions find; where there is none, the `com.intellij.usageTargetProvider` extensions give
 * the elements whose usages the handlers of `com.intellij.findUsagesHandlerFactory` find, typed by the
 * `com.intellij.usageTypeProvider` extensions. The usages view of the project then shows them.
 */
class FindUsagesAction : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        val file = e.getData(CommonDataKeys.PSI_FILE) ?: return
        val offset = editor.caretModel.offset
        val views = runWithModalProgressBlocking(project, "Finding usages...") {
            val targets = readAction { targetSymbols(file, offset).mapNotNull { searchTarget(project, it) } }
            targets.map { symbolUsages(project, it) }.ifEmpty { readAction { usageTargets(editor, file) }.mapNotNull { elementUsages(it) } }
        }
        if (views.isEmpty()) return HintManager.getInstance().showErrorHint(editor, "Cannot search for usages: there is nothing to search at the caret")
        // IntelliJ shows usages as a tree grouped by usage type and file; this stub flattens them
        // into strings, drops duplicates and sorts by path, then offset. Each string is the path
        // from the project folder, the 1-based line:column and the type: a usage at offset 25, on
        // the file's third line starting at offset 20, gives "src/A.kt 3:6 Unclassified".
        val entries = views.flatMap { it.second }.distinct().sortedWith(compareBy({ it.file.virtualFile?.path }, { it.range.startOffset })).map { usage ->
            val document = usage.file.fileDocument
            val line = document.getLineNumber(usage.range.startOffset)
            val path = usage.file.virtualFile?.path.orEmpty().removePrefix("${project.basePath}/")
            "$path ${line + 1}:${usage.range.startOffset - document.getLineStartOffset(line) + 1} ${usage.type}"
        }
        // IntelliJ navigates straight to a single usage found and otherwise opens a usages tab;
        // this stub only replaces the selected view, titled with the searches' titles joined by
        // commas.
        UsageViewManager.getInstance(project).selectedUsageView = UsageView(views.joinToString { it.first }, entries)
    }

    /** A usage as the usages view lists it. */
    private data class ShownUsage(val file: PsiFile, val range: TextRange, val type: String)

    @Suppress("UNCHECKED_CAST")
    private fun searchTarget(project: Project, symbol: Symbol): SearchTarget? =
        ComponentManagerImpl.extensions("com.intellij.lang.symbolSearchTarget", "forClass", setOf(symbol.javaClass.name))
            .firstNotNullOfOrNull { (it as SymbolSearchTargetFactory<Symbol>).searchTarget(project, symbol) }

    private fun symbolUsages(project: Project, target: SearchTarget): Pair<String, List<ShownUsage>> =
        target.usageHandler.getSearchString(UsageOptions()) to SearchService.search(UsageSearchParameters(project, target)).filterIsInstance<PsiUsage>().map {
            ShownUsage(it.file, it.range, it.usageType?.toString() ?: UNCLASSIFIED)
        }

    private fun usageTargets(editor: Editor, file: PsiFile): List<UsageTarget> =
        TARGET_PROVIDERS.extensionList.firstNotNullOfOrNull { it.getTargets(editor, file)?.takeIf { targets -> targets.isNotEmpty() } }?.toList().orEmpty()

    /** The usages of the element of [target] that a registered handler finds, titled with the element's description. */
    private suspend fun elementUsages(target: UsageTarget): Pair<String, List<ShownUsage>>? {
        val element = (target as? PsiElement2UsageTargetAdapter)?.element ?: return null
        val handler = HANDLER_FACTORIES.extensionList.firstOrNull { it.canFindUsages(element) }?.createFindUsagesHandler(element, false) ?: return null
        val found = CopyOnWriteArrayList<UsageInfo>()
        handler.processElementUsages(element, Processor { found.add(it) }, FindUsagesOptions())
        val title = readAction { "Usages of ${ElementDescriptionUtil.getElementDescription(element, UsageViewTypeLocation.INSTANCE)} ${element.text}" }
        return title to found.mapNotNull { usage ->
            val at = usage.element ?: return@mapNotNull null
            val type = TYPE_PROVIDERS.extensionList.firstNotNullOfOrNull {
                if (it is UsageTypeProviderEx) it.getUsageType(at, arrayOf(target)) else it.getUsageType(at)
            }
            ShownUsage(at.containingFile, at.textRange, type?.toString() ?: UNCLASSIFIED)
        }
    }

    private companion object {
        const val UNCLASSIFIED = "Unclassified"
        val TARGET_PROVIDERS = ExtensionPointName<UsageTargetProvider>("com.intellij.usageTargetProvider")
        val HANDLER_FACTORIES = ExtensionPointName<FindUsagesHandlerFactory>("com.intellij.findUsagesHandlerFactory")
        val TYPE_PROVIDERS = ExtensionPointName<UsageTypeProvider>("com.intellij.usageTypeProvider")
    }
}
