package dev.j_a.ide.lsp.example

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.actions.OptimizeImportsProcessor
import com.intellij.codeInsight.completion.CodeCompletionHandlerBase
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.daemon.impl.ShowIntentionsPass
import com.intellij.codeInsight.documentation.QuickDocumentation
import com.intellij.codeInsight.editorActions.EnterHandler
import com.intellij.codeInsight.editorActions.SelectWordHandler
import com.intellij.codeInsight.highlighting.HighlightUsagesHandler
import com.intellij.codeInsight.hint.ShowParameterInfoHandler
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.impl.ShowIntentionActionsHandler
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.ide.hierarchy.CallHierarchyBrowserBase
import com.intellij.ide.hierarchy.HierarchyBrowserBaseEx
import com.intellij.ide.hierarchy.HierarchyBrowserManager
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor
import com.intellij.ide.hierarchy.TypeHierarchyBrowserBase
import com.intellij.ide.navigationToolbar.NavBarModel
import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.lang.folding.LanguageFolding
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.actionSystem.TypedAction
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.impl.status.EditorBasedStatusBarPopup
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.ui.ColorChooserService
import com.intellij.usages.UsageViewManager
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.LanguageServerSupportId
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.descriptor.LanguageServerClientConfiguration
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.json.LanguageServerGson
import dev.j_a.ide.lsp.api.registry.LanguageServerSupportRegistry
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequests
import dev.j_a.ide.lsp.api.statusBar.LanguageServerStatus
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.adapters.LanguageClientAdapter
import dev.j_a.ide.lsp4j.jsonrpc.LocalProcessLauncher
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.DiagnosticSeverity
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Plays the IDE user: `<folder> <file> <action> [line:column] [argument]` starts the stand-in IDE on the
 * folder, opens the file in an editor (caret at the 1-based line and column), performs the action, prints
 * what the IDE would show, then stops the servers and exits.
 */
fun main(args: Array<String>) {
    require(args.size >= 3) { "Usage: <folder> <file> <action> [line:column] [argument]" }
    val (folder, fileName, action) = args
    val position = args.getOrNull(3)?.takeIf { it.matches(Regex("\\d+:\\d+")) }
    val (line, column) = position?.split(':')?.map { it.toInt() - 1 } ?: listOf(0, 0)
    // The argument moves up one place when no position is given: `f a.ts edit x` types "x" at 1:1.
    val argument = args.getOrNull(if (position != null) 4 else 3)
    val support = ExampleLanguageServerSupport()
    try {
        LanguageServerSupportRegistry.getInstance().register(support)
        val project = ProjectManager.getInstance().loadAndOpenProject(folder) ?: error("No folder $folder")
        val file = LocalFileSystem.getInstance().refreshAndFindFileByPath(File(folder, fileName).path) ?: error("No file $fileName in $folder")
        val servers = ServerStates(project)
        val diagnostics = PushedDiagnostics(project, file)
        val editor = FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file, line, column), true)
            ?: error("$fileName cannot be opened in an editor")
        // Blocks until each server for the file has started or failed, at most 60 s.
        val started = servers.await(support.descriptorsOf(file))
        // the servers have the file once they report its problems, or, where the IDE asks for them, once it sent the file
        if (started.any { (descriptor, state) -> state.startsWith(LanguageServerStatus.Started.name) && !servers.pullsDiagnostics(descriptor, file) }) {
            diagnostics.awaitSettled()
        }
        // Runs nothing, but returns only after the EDT has handled the events queued before it,
        // such as those of opening the editor.
        ApplicationManager.getApplication().invokeAndWait {}
        val psiFile = PsiManager.getInstance(project).findFile(file) ?: error("$fileName is no file")
        when (action) {
            "status" -> started.forEach { (descriptor, state) ->
                println("$descriptor: $state")
                servers.details(descriptor).forEach { println("  $it") }
            }
            "edit" -> {
                argument ?: error("edit needs the text to type")
                // typing: a write command at the caret
                WriteCommandAction.runWriteCommandAction(project, "Typing", null, {
                    editor.document.insertString(editor.caretModel.offset, argument)
                })
                println("Typed \"$argument\" at ${line + 1}:${column + 1}; the server then reports:")
                // the highlighting pulls the problems of a server the IDE asks for them (shown with the server's severity); the others push theirs
                val pulling = started.map { it.first }.filter { servers.pullsDiagnostics(it, file) }
                // With no pulling server the problems pushed after the edit are awaited; otherwise
                // highlighting runs again and they are read from its annotations.
                val problems = if (pulling.isEmpty()) diagnostics.awaitSettled() else highlight(psiFile).filter { it.message != null }.map { annotation ->
                    val severity = DiagnosticSeverity.entries.first { pulling.first().clientCustomization.diagnostics.toHighlightSeverity(it) == annotation.severity }
                    "${editor.document.place(annotation.range).substringBefore('-')} $severity: ${annotation.message}"
                }
                problems.ifEmpty { listOf("no problems") }.forEach { println("  $it") }
            }
            // the problems: the annotations with a message (the others only colour text)
            "diagnostics" -> highlight(psiFile).filter { it.message != null }.flatMap { annotation ->
                val look = annotation.highlightType?.let { " ($it)" }.orEmpty()
                listOf("${annotation.severity} ${editor.document.place(annotation.range)}: ${annotation.message}$look") +
                    annotation.quickFixes.map { "  fix: ${it.getText()}" }
            }.ifEmpty { listOf("no problems") }.forEach { println(it) }
            "actions" -> offeredActions(editor, psiFile).mapIndexed { i, (kind, offered) -> "${i + 1}. ${offered.getText()} ($kind)" }
                .ifEmpty { listOf("no actions") }.forEach { println(it) }
            "action" -> {
                val number = argument?.toInt() ?: error("action needs the number of the action to apply")
                val (_, chosen) = offeredActions(editor, psiFile).getOrNull(number - 1) ?: error("No action $number")
                val before = editor.document.text
                ShowIntentionActionsHandler.chooseActionAndInvoke(psiFile, editor, chosen, chosen.getText())
                println("Applied \"${chosen.getText()}\"; changed lines:")
                // The text is read once it has been still for a second, since the action's edits
                // can come later.
                changedLines(before, awaitUnchanged(editor.document)).ifEmpty { listOf("none") }.forEach { println("  $it") }
            }
            "hover" -> {
                // Quick Documentation at the caret: the HTML of each server's hover
                val psiFile = PsiManager.getInstance(project).findFile(file) ?: error("$fileName has no PSI")
                QuickDocumentation.show(psiFile, editor.caretModel.offset).ifEmpty { listOf("No documentation") }.forEach(::println)
            }
            "signature" -> {
                // Parameter Info at the caret: the active signature is marked >, its current parameter is in <b>
                val psiFile = PsiManager.getInstance(project).findFile(file) ?: error("$fileName has no PSI")
                ShowParameterInfoHandler.invoke(project, editor, psiFile)?.shown.orEmpty().ifEmpty { listOf("No parameter info") }.forEach(::println)
            }
            "inlays" -> inlays(project, editor, block = false).also { if (it.isEmpty()) println("No inlay hints") }.forEach { hint ->
                println("${editor.lineColumn(hint.offset)} ${hint.source} \"${hint.text}\"" + hint.tooltip?.let { " (tooltip: $it)" }.orEmpty())
            }
            "inlayClick" -> {
                // The hint must start exactly at the caret's offset.
                val hint = inlays(project, editor, block = false).find { it.offset == editor.caretModel.offset }
                    ?: error("No inlay hint at ${line + 1}:${column + 1}")
                // 1-based for the user; click takes 0-based, so the default 1 clicks the first
                // character.
                val at = argument?.toInt() ?: 1
                println("Clicked \"${hint.text}\" at ${line + 1}:${column + 1} (its character $at)")
                clicked(project, editor) { hint.click(at - 1) }
            }
            "lenses" -> inlays(project, editor, block = true).also { if (it.isEmpty()) println("No code lenses") }.forEach { row ->
                println("${editor.document.getLineNumber(row.offset) + 1}: ${row.text}")
            }
            "lensClick" -> {
                // The row whose offset is on the caret's line; the caret's 0-based column is the
                // click position.
                val row = inlays(project, editor, block = true).find { editor.document.getLineNumber(it.offset) == line }
                    ?: error("No code lens above line ${line + 1}")
                println("Clicked column ${column + 1} of the code lenses above line ${line + 1}: \"${row.text}\"")
                clicked(project, editor) { row.click(column) }
            }
            "renameFile", "createFile", "deleteFile" -> {
                // Created before the write command so it records each document's text from before
                // the server's edits.
                val changes = ChangedDocuments(project)
                // the user renames, creates or deletes a file in the project view: a write command on the VFS
                WriteCommandAction.runWriteCommandAction(project, action, null, {
                    when (action) {
                        "renameFile" -> file.rename(null, argument ?: error("renameFile needs the new name"))
                        "createFile" -> file.parent!!.createChildData(null, argument ?: error("createFile needs the name"))
                        else -> file.delete(null)
                    }
                })
                // Deleting is the fallback, the only action not in the map.
                val done = mapOf("renameFile" to "Renamed $fileName to $argument", "createFile" to "Created $argument")[action] ?: "Deleted $fileName"
                println("$done; the server then changed:")
                changes.awaitSettled().ifEmpty { listOf("no file") }.forEach { println("  $it") }
                // Writes the documents the server changed to their files before the IDE exits.
                FileDocumentManager.getInstance().saveAllDocuments()
            }
            "widget" -> {
                // the widget that the registered factory made for the project's status bar; the user clicks it
                val widget = WindowManager.getInstance().getStatusBar(project)?.getWidget(STATUS_BAR_WIDGET_ID) as EditorBasedStatusBarPopup
                val shown = widget.awaitState()
                println("Status bar widget: ${describe(shown)}")
                // The popup takes these answers in turn: the first server's name, then its Restart
                // entry. The first server is the first of the list in ExampleLanguageServerSupport
                // that matches the file.
                JBPopupFactory.answer = if (argument == "restart") listOf(started.first().first.toString(), "Restart") else emptyList()
                widget.click()
                if (argument == "restart") {
                    // the states the widget then shows, each with its popup, until it shows the server started again
                    JBPopupFactory.answer = emptyList()
                    // Prints each new icon once, clicking to show its popup, and stops when the
                    // icon shown at first is back, or after 60 s.
                    var last = shown.icon
                    val deadline = System.currentTimeMillis() + 60_000
                    while (System.currentTimeMillis() < deadline) {
                        val state = widget.awaitState()
                        // A null icon, or the one just printed, is skipped without a click.
                        if (state.icon != null && state.icon != last) {
                            println("Status bar widget: ${describe(state)}")
                            widget.click()
                            last = state.icon
                            if (state.icon == shown.icon) break
                        }
                        Thread.sleep(50)
                    }
                }
            }
            "structure" -> {
                // the structure view the IDE finds for the file, and where a double click on each element goes
                val builder = StructureViewBuilder.PROVIDER.getStructureViewBuilder(file.fileType, file, project) as? TreeBasedStructureViewBuilder
                    ?: error("$fileName has no structure view")
                printStructure(builder.createStructureViewModel(editor).root, editor, "")
            }
            // the navigation bar follows the caret
            "navbar" -> println(runReadAction { NavBarModel(project).update(editor) }.joinToString(" > "))
            "folding" -> {
                // the editor's folding pass: a background read action asks the folding builder of the file's language
                val regions = runReadAction {
                    LanguageFolding.buildFoldingDescriptors(LanguageFolding.forLanguage(psiFile.language), psiFile, editor.document, false)
                }
                if (regions.isEmpty()) println("no fold regions")
                regions.forEach {
                    val state = if (it.collapsedByDefault == true) "collapsed" else "expanded"
                    println("${editor.document.place(it.range)} \"${it.placeholderText}\" $state")
                }
            }
            "select" -> {
                // Extend Selection, pressed on the EDT until the selection no longer grows
                var selected = TextRange(editor.caretModel.offset, editor.caretModel.offset)
                // Each press is one Extend Selection; the loop ends when a press leaves the range
                // as it was, at the outermost selection.
                while (true) {
                    ApplicationManager.getApplication().invokeAndWait { SelectWordHandler().execute(editor) }
                    val next = TextRange(editor.selectionModel.selectionStart, editor.selectionModel.selectionEnd)
                    if (next == selected) break
                    selected = next
                    val text = editor.document.getText(next).replace("\n", "\\n")
                    // Texts over 40 characters are cut to 37 plus "...", 40 in all.
                    println("${editor.document.place(next)} \"${if (text.length > 40) text.take(37) + "..." else text}\"")
                }
            }
            "complete" -> {
                // Ctrl+Space at the caret, then, with an argument, the item shown so (or inserting so) chosen with Enter
                CodeCompletionHandlerBase(CompletionType.BASIC).invokeCompletion(project, editor)
                val lookup = LookupManager.getActiveLookup(editor)
                val items = lookup?.items.orEmpty()
                // Unlike argument, this is always the fifth value, so choosing an item needs the
                // line:column before it.
                val argument = args.getOrNull(4)
                if (argument == null) {
                    println("Completion at ${line + 1}:${column + 1} offers ${items.size} items:")
                    items.forEach { println("  ${it.described()}") }
                    // the documentation popup beside it shows the selected (first) item's documentation
                    items.firstOrNull()?.let { QuickDocumentation.show(it) }?.let { println("Documentation of ${items.first().shown()}:\n  $it") }
                } else {
                    val item = items.firstOrNull { it.shown() == argument } ?: items.firstOrNull { it.lookupString == argument }
                        ?: error("Completion at ${line + 1}:${column + 1} offers no item $argument")
                    // '\n' is the completion character, as Enter would be.
                    lookup!!.finishLookup('\n', item)
                    // the server has the result once it reports its problems
                    diagnostics.awaitSettled()
                    // An empty range prints as "l:c-l:c"; only the start is kept.
                    val caret = editor.document.place(TextRange(editor.caretModel.offset, editor.caretModel.offset)).substringBefore('-')
                    println("Chose $argument at ${line + 1}:${column + 1}; the file now reads (caret at $caret):")
                    editor.document.text.removeSuffix("\n").lines().forEach { println("  $it") }
                }
            }
            "type" -> {
                // \n stands for Enter, which does not reach the typed handlers
                val typed = args.getOrNull(4)?.let { if (it == "\\n") '\n' else it.singleOrNull() } ?: error("type needs one character")
                // The text if typing only inserted the character; any other text after the wait
                // comes from on-type formatting.
                val typedText = StringBuilder(editor.document.text).insert(editor.caretModel.offset, typed).toString()
                if (typed == '\n') EnterHandler().execute(editor) else TypedAction.getInstance().actionPerformed(editor, typed)
                // Lets the completion popup that typing schedules open before the lookup is read,
                // waiting up to 30 s.
                AutoPopupController.getInstance(project).waitForDelayedActions(30, TimeUnit.SECONDS)
                val items = LookupManager.getActiveLookup(editor)?.items
                val shown = if (typed == '\n') "\\n" else "$typed"
                println("Typed '$shown' at ${line + 1}:${column + 1}; " + if (items == null) "no completion opened" else "completion opened with ${items.size} items:")
                items?.take(10)?.forEach { println("  ${it.described()}") }
                // Only ten items are listed; "..." marks more.
                if (items.orEmpty().size > 10) println("  ...")
                // the edits of the server's on-type formatting come a moment later
                if (awaitUnchanged(editor.document) != typedText) printText("On-type formatting changed the file; it now reads:", editor.document)
            }
            "format" -> {
                // Reformat Code: the whole file, or from the caret to the line:column of the argument
                val end = argument?.split(':')?.map { it.toInt() - 1 }?.let { (l, c) -> editor.document.getLineStartOffset(l) + c }
                val range = if (end == null) psiFile.textRange else TextRange(editor.caretModel.offset, end)
                val formatted = if (end == null) fileName else "${editor.document.place(range)} of $fileName"
                CodeStyleManager.getInstance(project).reformatText(psiFile, listOf(range))
                printText("Formatted $formatted; the file now reads:", editor.document)
            }
            "organizeImports" -> {
                OptimizeImportsProcessor(psiFile).run()
                // the edits of a command the server runs come later
                awaitUnchanged(editor.document)
                printText("Organized the imports of $fileName; the file now reads:", editor.document)
            }
            "colors" -> swatches(project, editor).ifEmpty { println("No colors"); emptyList() }.forEach { swatch ->
                println("${editor.lineColumn(swatch.offset)} ${editor.painted(swatch)}")
            }
            "pickColor" -> {
                // a click on the swatch at the caret opens the colour picker, where the user picks the colour
                ColorChooserService.answer = Color.decode(argument ?: error("pickColor needs the colour, #RRGGBB"))
                val swatch = swatches(project, editor).find { it.offset == editor.caretModel.offset } ?: error("No color at ${line + 1}:${column + 1}")
                // The server's edit changes the stamp, which ends the wait below.
                val stamp = editor.document.modificationStamp
                swatch.click(0)
                // the server's presentation of the colour comes a moment later
                val deadline = System.currentTimeMillis() + 10_000
                // Waits at most 10 s; with no edit the line is printed as it was.
                while (editor.document.modificationStamp == stamp && System.currentTimeMillis() < deadline) Thread.sleep(50)
                val text = editor.document.run { getText(TextRange(getLineStartOffset(line), getLineEndOffset(line))) }
                println("Picked $argument at ${line + 1}:${column + 1}; line ${line + 1} now reads:\n  $text")
            }
            "links" -> highlight(psiFile).filter { it.textAttributes == DefaultLanguageHighlighterColors.HIGHLIGHTED_REFERENCE }
                .ifEmpty { println("No links"); emptyList() }.forEach { link ->
                    val shown = listOfNotNull("\"${editor.document.getText(link.range)}\"") + link.quickFixes.map { it.getText() } + listOfNotNull(link.tooltip?.let { "(tooltip: $it)" })
                    println("${editor.document.place(link.range)} ${shown.joinToString(" ")}")
                }
            "semantic" -> {
                if (argument != null) {
                    // highlighted before the user types, so that the next tokens can be the changes to these
                    highlight(psiFile)
                    WriteCommandAction.runWriteCommandAction(project, "Typing", null, { editor.document.insertString(editor.caretModel.offset, argument) })
                    // The pushed problems of the change show that the server has the new text.
                    diagnostics.awaitSettled()
                    println("Typed \"$argument\" at ${line + 1}:${column + 1}; the highlighting then:")
                }
                // the silent annotations that colour tokens: the key of each token's type and modifiers, and its default colours
                highlight(psiFile).filter { it.severity == HighlightSeverity.INFORMATION && it.message == null && it.textAttributes != null }
                    .ifEmpty { println("No semantic highlighting"); emptyList() }.forEach {
                        // Never null: the filter above kept only annotations with text attributes.
                        val key = it.textAttributes!!
                        println("${editor.document.place(it.range)} \"${editor.document.getText(it.range)}\" $key (${key.fallbackAttributeKey})")
                    }
            }
            "definition" -> navigate(editor, "GotoDeclaration", folder)
            "typeDefinition" -> navigate(editor, "GotoTypeDeclaration", folder)
            "implementation" -> navigate(editor, "GotoImplementation", folder)
            "workspaceSymbol" -> {
                // what the user types into the Go to Class and Go to Symbol popups
                JBPopupFactory.answer = listOf(args.getOrNull(4) ?: error("workspaceSymbol needs the text to search"))
                navigate(editor, "GotoClass", folder)
                navigate(editor, "GotoSymbol", folder)
            }
            "callHierarchy", "typeHierarchy" -> {
                // the IDE's Call Hierarchy (Type Hierarchy) action opens the hierarchy of the element at the caret; the user reads both views
                ActionManager.getInstance().pressShortcutOf(if (action == "callHierarchy") "CallHierarchy" else "TypeHierarchy", editor)
                val browser = HierarchyBrowserManager.getInstance(project).shownBrowser as? HierarchyBrowserBaseEx
                    ?: return println("No hierarchy at ${line + 1}:${column + 1}")
                val views = if (action == "callHierarchy") listOf(CallHierarchyBrowserBase.getCallerType(), CallHierarchyBrowserBase.getCalleeType())
                else listOf(TypeHierarchyBrowserBase.getSupertypesHierarchyType(), TypeHierarchyBrowserBase.getSubtypesHierarchyType())
                views.forEach { view ->
                    println("$view:")
                    hierarchyView(browser, view, 3).forEach { println("  $it") }
                }
            }
            "super" -> {
                // the supertype the user chooses where several are offered
                JBPopupFactory.answer = argument?.let(::listOf)
                navigate(editor, "GotoSuperMethod", folder)
            }
            "usages" -> {
                // Find Usages (Alt+F7); its usages view then shows what it found
                if (!ActionManager.getInstance().pressShortcutOf("FindUsages", editor)) println("No action is enabled for FindUsages")
                UsageViewManager.getInstance(project).selectedUsageView?.let { view ->
                    println("${view.title} (${view.entries.size} usages)")
                    view.entries.forEach { println("  $it") }
                }
            }
            "rename" -> {
                // Rename (Shift+F6): its dialog, or the editor where it renames in place, takes the name the user types
                Messages.answer = argument ?: error("rename needs the new name")
                // Created before the rename so it records each document's text from before its
                // first edit.
                val changes = ChangedDocuments(project)
                if (!ActionManager.getInstance().pressShortcutOf("RenameElement", editor)) println("No action is enabled for RenameElement")
                println("Renaming to $argument changed:")
                changes.awaitSettled().ifEmpty { listOf("nothing") }.forEach { println("  $it") }
                // Writes the changed documents to their files before the IDE exits.
                FileDocumentManager.getInstance().saveAllDocuments()
            }
            "highlight" -> {
                // Highlight Usages in File (Ctrl+Shift+F7), on the EDT: the handler that the registered factories make for the caret
                var highlighted = emptyList<Pair<TextRange, String>>()
                ApplicationManager.getApplication().invokeAndWait {
                    val handler = HighlightUsagesHandler.createCustomHandler(editor, psiFile)?.also { it.highlightUsages() }
                    highlighted = handler?.let { h -> h.readUsages.map { it to "read" } + h.writeUsages.map { it to "write" } }.orEmpty()
                }
                highlighted.sortedBy { it.first.startOffset }.map { (range, access) -> "${editor.document.place(range)} $access" }
                    .ifEmpty { listOf("Nothing is highlighted") }.forEach(::println)
            }
            else -> error("Unknown action $action")
        }
    } finally {
        // the plugin goes away: its servers stop while the project is still open
        LanguageServerSupportRegistry.getInstance().remove(support)
        // Exits only after the support is removed, so its servers stop while the project is still
        // open.
        ApplicationManager.getApplication().exit()
    }
}

/** The annotations the IDE's highlighting puts on [file] once it has run again, as after an edit. */
private fun highlight(file: PsiFile) = DaemonCodeAnalyzer.getInstance(file.project).run {
    restart(file)
    getFileHighlights(file.virtualFile!!)
}

/** What Alt+Enter offers at the caret once the file is highlighted: the quick fixes there, then the intentions. */
private fun offeredActions(editor: Editor, file: PsiFile): List<Pair<String, IntentionAction>> {
    highlight(file)
    val offered = ShowIntentionsPass.getActionsToShow(editor, file)
    return offered.errorFixesToShow.map { "quick fix" to it } + offered.intentionsToShow.map { "intention" to it }
}

/** The inline (hints) or block (code lenses) inlays of [editor], once the highlighting passes have run again. */
private fun inlays(project: Project, editor: Editor, block: Boolean): List<Inlay> {
    val daemon = DaemonCodeAnalyzer.getInstance(project)
    daemon.restart(PsiManager.getInstance(project).findFile(editor.virtualFile!!)!!)
    // Polls every 50 ms, with no time limit, until the passes restarted above have finished, so
    // the inlays reflect the current text.
    while (daemon.isRunning) Thread.sleep(50)
    // isBlock tells code lenses above a line from hints inside it.
    return editor.inlayModel.inlays.filter { it.isBlock == block }
}

/** The colour swatches of [editor] (the inline inlays of the Colors provider), once the highlighting passes have run again. */
private fun swatches(project: Project, editor: Editor): List<Inlay> =
    inlays(project, editor, block = false).filter { it.source == LanguageServerMessageBundle.i18n("documentColor.inlayProvider.name") }

/** The colour the editor paints for [swatch]: the pixel in the middle of its presentation, as `#RRGGBB` (and its alpha). */
private fun Editor.painted(swatch: Inlay): String {
    val presentation = swatch.presentation!!
    // One line high and as wide as the swatch; ARGB keeps the alpha that Color(rgb, true) reads
    // back. A 12 px swatch is sampled at x 6.
    val image = BufferedImage(presentation.width, lineHeight, BufferedImage.TYPE_INT_ARGB)
    presentation.paint(image.createGraphics(), TextAttributes(null, null, null, null, Font.PLAIN))
    return ColorChooserService.hex(Color(image.getRGB(presentation.width / 2, lineHeight / 2), true))
}

/** Runs [click], then prints what it changed: the text of the file or the place the editor shows. */
private fun clicked(project: Project, editor: Editor, click: () -> Unit) {
    val text = editor.document.text
    // Null when no text editor is selected.
    fun place() = FileEditorManager.getInstance(project).selectedTextEditor?.let { "${it.virtualFile!!.name} at ${it.lineColumn(it.caretModel.offset)}" }
    val before = place()
    click()
    // the edits of a command the server runs come a moment later
    val deadline = System.currentTimeMillis() + 3000
    // Waits up to 3 s for the text or the place to change; an edit is printed first, even if the
    // editor also moved.
    while (editor.document.text == text && place() == before && System.currentTimeMillis() < deadline) Thread.sleep(50)
    when {
        editor.document.text != text -> println("${editor.virtualFile!!.name} now reads:\n${editor.document.text.trimEnd().prependIndent("  ")}")
        place() != before -> println("The editor now shows ${place()}")
        else -> println("Nothing changed in the editor")
    }
}

/** Prints [title], then the lines of [document]. */
private fun printText(title: String, document: Document) {
    println(title)
    document.text.removeSuffix("\n").lines().forEach { println("  $it") }
}

/** The 1-based `line:column` of [offset]. */
private fun Editor.lineColumn(offset: Int): String = offsetToLogicalPosition(offset).let { "${it.line + 1}:${it.column + 1}" }

/** The item as the completion popup shows it: its text and tail text. */
private fun LookupElement.shown(): String = LookupElementPresentation().also(::renderElement).let { it.itemText.orEmpty() + it.tailText.orEmpty() }

/** The item with its type text and, where it is struck out, `deprecated`. */
private fun LookupElement.described(): String {
    val presentation = LookupElementPresentation().also(::renderElement)
    return listOfNotNull(shown(), presentation.typeText, "deprecated".takeIf { presentation.isStrikeout }).joinToString("  ")
}

/** Prints [element] with its icon (the kind of symbol) and the place it navigates to, then its children indented. */
private fun printStructure(element: StructureViewTreeElement, editor: Editor, indent: String) {
    val presentation = element.presentation
    // Read inside a read action; children are read before navigating.
    val children = runReadAction { element.children }
    // navigate moves the caret, from which the place is read; an element that cannot navigate
    // prints no place.
    val place = if (element.canNavigate()) {
        element.navigate(false)
        " " + editor.document.place(TextRange(editor.caretModel.offset, editor.caretModel.offset)).substringBefore('-')
    } else ""
    println("$indent${presentation.presentableText} (${presentation.getIcon(false)})$place")
    children.filterIsInstance<StructureViewTreeElement>().forEach { printStructure(it, editor, "$indent  ") }
}

/**
 * The view [view] of [browser] as the user reads it once it is shown: each node (its text and icon), then the nodes
 * under it as the user expands them, [levels] levels deep, indented.
 */
fun hierarchyView(browser: HierarchyBrowserBaseEx, view: String, levels: Int): List<String> {
    // Run on the EDT and waited for, so the root read next belongs to the chosen view.
    ApplicationManager.getApplication().invokeAndWait { browser.changeView(view) }
    // levels counts the levels under the node: 3 prints the root and three levels below it.
    fun lines(node: HierarchyNodeDescriptor, indent: String, levels: Int): List<String> = listOf("$indent${node.highlightedText.text} (${node.icon})") +
        if (levels > 0) browser.shownChildren(node).flatMap { lines(it, "$indent  ", levels - 1) } else emptyList()
    return browser.currentRoot()?.let { lines(it, "", levels) }.orEmpty()
}

/** [range] as 1-based `line:column-line:column`. */
private fun Document.place(range: TextRange): String = listOf(range.startOffset, range.endOffset).joinToString("-") {
    val line = getLineNumber(it)
    "${line + 1}:${it - getLineStartOffset(line) + 1}"
}

/** The text of [document] once it has not changed for a second (at most 10 s later): a command's edits come later. */
private fun awaitUnchanged(document: Document): String {
    val deadline = System.currentTimeMillis() + 10_000
    var stamp = document.modificationStamp
    do {
        Thread.sleep(1000)
        // Each turn sleeps a second and compares stamps, so with no change it returns after 1 s,
        // and with steady changes shortly after 10 s.
        val unchanged = stamp == document.modificationStamp
        stamp = document.modificationStamp
    } while (!unchanged && System.currentTimeMillis() < deadline)
    return document.text
}

/** The lines between the common first and last lines of [before] and [after]: `- line: text` before, `+ line: text` after, 1-based. */
private fun changedLines(before: String, after: String): List<String> {
    val old = before.lines()
    val new = after.lines()
    val first = old.zip(new).takeWhile { (a, b) -> a == b }.size
    // Counts equal lines from the end only in what follows the common start, so no line is counted
    // at both ends. Example: "a\nb\nc" to "a\nx\nc" gives first 1 and last 1, so "- 2: b" and "+
    // 2: x".
    val last = old.drop(first).reversed().zip(new.drop(first).reversed()).takeWhile { (a, b) -> a == b }.size
    return (first until old.size - last).map { "- ${it + 1}: ${old[it]}" } + (first until new.size - last).map { "+ ${it + 1}: ${new[it]}" }
}

/** Presses the shortcut of the IDE action [actionId] in [editor] and prints where the editor then is, if it moved. */
private fun navigate(editor: Editor, actionId: String, folder: String) {
    val editors = FileEditorManager.getInstance(editor.project!!)
    // `path line:column`, the path relative to the folder
    fun shown() = editors.selectedTextEditor?.let {
        val offset = it.caretModel.offset
        "${it.virtualFile?.path.orEmpty().removePrefix(File(folder).canonicalPath + "/")} ${it.document.place(TextRange(offset, offset)).substringBefore('-')}"
    }
    val before = shown()
    // The place is read as soon as the press returns, so only navigation done by then is seen.
    if (!ActionManager.getInstance().pressShortcutOf(actionId, editor)) println("No action is enabled for $actionId")
    val after = shown()
    println(if (after == before) "The editor stays at $after" else "Navigated to $after")
}

/** The state of each server of a project, as the IDE's status bar shows it, from the manager's events. */
private class ServerStates(private val project: Project) : LanguageServerManagerListener {
    private val states = ConcurrentHashMap<LanguageServerDescriptor<*>, String>()

    init {
        // The connection is disposed with the project, so the listener lasts as long as it.
        project.messageBus.connect(project).subscribe(LanguageServerManagerListener.TOPIC, this)
    }

    /** The states of [descriptors] once each has started or failed (at most 60 s later). */
    fun await(descriptors: List<LanguageServerDescriptor<*>>): List<Pair<LanguageServerDescriptor<*>, String>> {
        val deadline = System.currentTimeMillis() + 60_000
        // Polls every 50 ms; a server that has neither started nor failed within 60 s is reported
        // as Starting.
        while (descriptors.any { !states.containsKey(it) } && System.currentTimeMillis() < deadline) Thread.sleep(50)
        return descriptors.map { it to (states[it] ?: LanguageServerStatus.Starting.name) }
    }

    /** The workspace folders the server of [descriptor] is given and the files it asked to be told about. */
    fun details(descriptor: LanguageServerDescriptor<*>): List<String> {
        val configuration = LanguageServerManager.getInstance(project).serverConfigurations().find { it.descriptor == descriptor } ?: return emptyList()
        // Blocks the calling thread until the client returns the folders, joined with ", ".
        val folders = runBlocking { configuration.ideClient.workspaceFolders() }.joinToString { it.uri }
        val watchers = configuration.serverCapabilities.get(ServerRequests.Workspace.didChangeWatchedFiles)
            .findOptions<DidChangeWatchedFilesRegistrationOptions>()?.watchers.orEmpty()
            .map { it.globPattern.map({ glob -> glob }, { relative -> "${relative.baseUri.map({ f -> f.uri }, { uri -> uri })} ${relative.pattern}" }) }
        return listOf("workspace folders: $folders") + watchers.map { "watches: $it" }
    }

    /** Whether the IDE asks the started server of [descriptor] for the diagnostics of [file]. */
    fun pullsDiagnostics(descriptor: LanguageServerDescriptor<*>, file: VirtualFile): Boolean =
        LanguageServerManager.getInstance(project).serverConfigurations().find { it.descriptor == descriptor }
            ?.getValueIfSupported(file, ServerFeatures.TextDocument.diagnostic, ClientFeatures.TextDocument.diagnostics) != null

    private fun started(configuration: LanguageServerConfiguration<*>) {
        // With serverInfo named srv at version 1.2 this gives " (srv 1.2)"; without serverInfo the
        // state is just Started.
        val info = configuration.serverInfo?.let { listOfNotNull(it.name, it.version).joinToString(" ", " (", ")") }.orEmpty()
        states[configuration.descriptor] = "${LanguageServerStatus.Started}$info"
    }

    override fun serverStarted(configuration: LanguageServerConfiguration<*>) = started(configuration)

    override fun serverRestarted(configuration: LanguageServerConfiguration<*>) = started(configuration)

    override fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, failedStartAttempts: Int, error: Throwable) {
        states[descriptor] = "${LanguageServerStatus.Failed} (${error.message ?: error})"
    }

    override fun serverCrashed(descriptor: LanguageServerDescriptor<*>) {
        states[descriptor] = "${LanguageServerStatus.Failed} (crashed)"
    }

    override fun serverTerminated(descriptor: LanguageServerDescriptor<*>) {
        // Removed so that a later await waits again for a server that restarts.
        states.remove(descriptor)
    }
}

/** The diagnostics the servers push for [file], as the editor shows them: `line:column severity: message`. */
private class PushedDiagnostics(project: Project, file: VirtualFile) : LanguageServerPushDiagnosticsListener {
    private val uri = DocumentUri.of(file)
    private val received = AtomicInteger()
    /**
     * Written by the message bus thread and read by the one waiting in awaitSettled.
     */
    @Volatile
    private var lastReceived = 0L
    @Volatile
    private var shown = emptyList<String>()

    init {
        project.messageBus.connect(project).subscribe(LanguageServerPushDiagnosticsListener.TOPIC, this)
    }

    override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, diagnostics: PublishDiagnosticsParams) {
        // Sets for other documents are ignored; URIs are compared as DocumentUri.
        if (DocumentUri.of(diagnostics.uri) != uri) return
        // The list and time are stored before the count grows: awaitSettled reads the count first,
        // so once it sees a new count it also sees the list and the time that came with it.
        shown = diagnostics.diagnostics.map { "${it.range.start.line + 1}:${it.range.start.character + 1} ${it.severity}: ${it.message}" }
        lastReceived = System.currentTimeMillis()
        received.incrementAndGet()
    }

    /** The diagnostics once a new set has come and none followed for a second (at most 30 s later). */
    fun awaitSettled(): List<String> {
        // The count at the call: a set that came before the call does not end the wait.
        val before = received.get()
        val deadline = System.currentTimeMillis() + 30_000
        // Waits until at least one set came after the call and a second has passed since the last
        // one; after 30 s it returns whatever was last shown, the empty list if nothing ever came.
        while (System.currentTimeMillis() < deadline && (received.get() == before || System.currentTimeMillis() - lastReceived < 1000)) Thread.sleep(50)
        return shown
    }
}

/** The id of the library's status bar widget, as plugin.xml registers its factory. */
private const val STATUS_BAR_WIDGET_ID = "dev.j_a.lsp.statusBar@dev.j_a.ide.lsp"

/** The state the widget shows once it has updated (it updates on the EDT). */
fun EditorBasedStatusBarPopup.awaitState(): EditorBasedStatusBarPopup.WidgetState {
    // The empty invokeAndWait returns after the update queued on the EDT has run, so the state
    // read is the updated one.
    update()
    ApplicationManager.getApplication().invokeAndWait {}
    return state
}

/**
 * A state with no text, icon or tooltip reads "hidden".
 */
private fun describe(state: EditorBasedStatusBarPopup.WidgetState): String =
    listOfNotNull(state.text, state.icon?.let { "icon $it" }, state.toolTip?.let { "tooltip $it" }).ifEmpty { listOf("hidden") }.joinToString()

/** The lines that change in the documents of [project]'s files from now on, as `path:line: text` (1-based lines). */
private class ChangedDocuments(private val project: Project) : DocumentListener {
    private val before = ConcurrentHashMap<Document, String>()
    @Volatile
    private var lastChange = 0L

    init {
        EditorFactory.getInstance().eventMulticaster.addDocumentListener(this, project)
    }

    override fun beforeDocumentChange(event: DocumentEvent) {
        // putIfAbsent keeps each document's text from before its first change, so later changes
        // are compared with that text and not with each other.
        before.putIfAbsent(event.document, event.document.text)
    }

    override fun documentChanged(event: DocumentEvent) {
        lastChange = System.currentTimeMillis()
    }

    /** The changed lines once a change has come and none followed for a second (or none came in 5 s). */
    fun awaitSettled(): List<String> {
        val start = System.currentTimeMillis()
        // lastChange 0 means no change yet; then it waits up to 5 s for one and, if none comes,
        // returns nothing. After a change it waits until a second passes without another.
        while (if (lastChange == 0L) System.currentTimeMillis() - start < 5000 else System.currentTimeMillis() - lastChange < 1000) Thread.sleep(50)
        // Sorted by path; a document with no file sorts first.
        return before.entries.sortedBy { FileDocumentManager.getInstance().getFile(it.key)?.path }.flatMap { (document, old) ->
            val path = FileDocumentManager.getInstance().getFile(document)?.path?.removePrefix("${project.basePath}/")
            val oldLines = old.lines()
            // Lines are compared by index: one inserted line lists itself and every line after it.
            document.text.lines().withIndex().filter { (i, text) -> oldLines.getOrNull(i) != text }.map { (i, text) -> "$path:${i + 1}: $text" }
        }
    }
}

/** Plays the plugin that uses the library: one server per kind of file, started when such a file opens. */
class ExampleLanguageServerSupport : LanguageServerSupport {
    override val id = LanguageServerSupportId("dev.j_a.lsp.example")
    // what fails in the plugin's scope (e.g. a command the server does not know) is logged, as the IDE's scopes do
    override val pluginScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, e -> logger.warn("$e") })

    /**
     * The order here is the order of descriptorsOf and so of the states that main reads.
     */
    private val descriptors = listOf(
        // the server asks the IDE to watch the files its projects depend on
        ExampleServerDescriptor(
            this, "typescript-language-server", setOf("ts", "js"), listOf(npmBin("typescript-language-server"), "--stdio"),
            mapOf("tsserver" to mapOf("useClientFileWatcher" to true)),
            typeScriptSettings,
        ),
        ExampleServerDescriptor(this, "vscode-css-language-server", setOf("css"), listOf(npmBin("vscode-css-language-server"), "--stdio")),
        ExampleServerDescriptor(this, "clangd-19", setOf("c", "cpp", "h"), listOf("clangd-19")),
        // it reports the linked editing ranges of tag pairs (typescript-language-server offers none)
        ExampleServerDescriptor(this, "vscode-html-language-server", setOf("html"), listOf(npmBin("vscode-html-language-server"), "--stdio")),
    )

    fun descriptorsOf(file: VirtualFile): List<LanguageServerDescriptor<*>> = descriptors.filter { it.isSupported(file) }

    private val projects = ConcurrentHashMap.newKeySet<Project>()

    override fun fileOpened(project: Project, file: VirtualFile, starter: LanguageServerSupport.LanguageServerStarter) {
        // add is false for a project already seen, so SettingsPush is subscribed once per project
        // however many files open.
        if (projects.add(project)) project.messageBus.connect(project).subscribe(LanguageServerManagerListener.TOPIC, SettingsPush)
        descriptorsOf(file).forEach(starter::ensureStarted)
    }

    /**
     * Sends a started server all its settings (typescript-language-server reads its own from this notification only),
     * after the open files, which the IDE sends on the EDT.
     */
    private object SettingsPush : LanguageServerManagerListener {
        override fun serverStarted(configuration: LanguageServerConfiguration<*>, startAttempt: Int) {
            // Only servers of this support that have settings get the notification.
            val settings = (configuration.descriptor as? ExampleServerDescriptor)?.settings ?: return
            // Queued behind the EDT work already waiting, where the IDE sends the open files.
            ApplicationManager.getApplication().invokeLater {
                configuration.sendRequest { it.delegate.workspaceService.didChangeConfiguration(DidChangeConfigurationParams(settings)) }
            }
        }
    }

    /** A server of `example/node_modules`, relative to the working directory. */
    private fun npmBin(name: String) = Paths.get("example", "node_modules", ".bin", name).toAbsolutePath().toString()
}

/**
 * The settings of typescript-language-server, the same for `.ts` and `.js` files: every kind of inlay hint, and the
 * code lenses of references (of every function) and of implementations.
 */
private val typeScriptSettings = mapOf(
    "inlayHints" to mapOf(
        "includeInlayParameterNameHints" to "all",
        "includeInlayFunctionParameterTypeHints" to true,
        "includeInlayVariableTypeHints" to true,
        "includeInlayPropertyDeclarationTypeHints" to true,
        "includeInlayFunctionLikeReturnTypeHints" to true,
        "includeInlayEnumMemberValueHints" to true,
    ),
    "referencesCodeLens" to mapOf("enabled" to true, "showOnAllFunctions" to true),
    "implementationsCodeLens" to mapOf("enabled" to true),
).let { LanguageServerGson.getDefaultGson().toJsonTree(mapOf("typescript" to it, "javascript" to it)).asJsonObject }

/** A server started from [commandLine] for the files with one of [extensions], given [initializationOptions] and [settings]. */
private class ExampleServerDescriptor(
    support: LanguageServerSupport,
    private val name: String,
    private val extensions: Set<String>,
    private val commandLine: List<String>,
    private val initializationOptions: Any? = null,
    val settings: JsonObject? = null,
) : LanguageServerDescriptor<LanguageServer>(support) {
    /** Each section asked for is the one of [settings] by its dotted name; the others are empty (the server's defaults). */
    override val clientConfiguration = LanguageServerClientConfiguration { item ->
        item.section?.split('.').orEmpty().fold<String, JsonElement?>(settings) { value, key -> (value as? JsonObject)?.get(key) } ?: JsonObject()
    }

    /**
     * Lowercased, so App.TS matches "ts"; a file without an extension matches none.
     */
    override fun isSupported(file: VirtualFile): Boolean = file.extension?.lowercase() in extensions

    override fun customize(params: InitializeParams) {
        params.initializationOptions = initializationOptions
    }

    override fun createServerLauncher(
        client: LanguageClientAdapter,
        onShutdown: () -> Unit,
        onTermination: (exitCode: Int, errorOutput: String?) -> Unit,
    ): ShutdownAwareLauncher<LanguageServer> = LocalProcessLauncher(commandLine, client, LanguageServer::class.java, onShutdown, onTermination)

    override fun toString(): String = name
}
