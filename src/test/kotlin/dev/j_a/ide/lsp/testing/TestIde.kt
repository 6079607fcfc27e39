package dev.j_a.ide.lsp.testing

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.lang.annotation.Annotation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.LanguageServerSupportId
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.registry.LanguageServerSupportRegistry
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.example.ExampleLanguageServerSupport
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.fail

/**
 * The stand-in IDE on a new folder holding [files], with [support] registered as a plugin would. It records the
 * manager's events and the pushed diagnostics; [close] removes the support, waits for its servers to stop and
 * ends the IDE.
 */
class TestIde(files: Map<String, String>, val support: LanguageServerSupport = ExampleLanguageServerSupport()) :
    AutoCloseable, LanguageServerManagerListener, LanguageServerPushDiagnosticsListener {
    /**
     * The folder is made under a real path with its links resolved, inside a fresh temp directory
     * that close() deletes.
     */
    val folder: Path = Files.createDirectory(Files.createTempDirectory("lsp-test").toRealPath().resolve("project"))
    val events = CopyOnWriteArrayList<String>()
    private val diagnostics = ConcurrentHashMap<DocumentUri, List<String>>()

    /**
     * The files and the support are in place before the project below opens. Property initializers
     * and init blocks run in the order they are written.
     */
    init {
        files.forEach { (name, text) -> Files.createDirectories(folder.resolve(name).parent); Files.writeString(folder.resolve(name), text) }
        LanguageServerSupportRegistry.getInstance().register(support)
    }

    /**
     * The subscriptions end when the project is disposed.
     */
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!.also {
        it.messageBus.connect(it).apply {
            subscribe(LanguageServerManagerListener.TOPIC, this@TestIde)
            subscribe(LanguageServerPushDiagnosticsListener.TOPIC, this@TestIde)
        }
    }

    fun file(name: String): VirtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(folder.resolve(name).toString())!!

    /** Opens [name] in an editor, as the user does. */
    fun open(name: String): Editor = FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file(name), 0), true)!!

    /** The only started server, once it has started. */
    fun server(): LanguageServerConfiguration<*> = await { LanguageServerManager.getInstance(project).serverConfigurations().singleOrNull() }

    /** The inlays of [editor] once the highlighting passes have run again. */
    fun inlays(editor: Editor): List<Inlay> {
        // Waits without any limit, checking every 20 ms, until the restarted passes finish.
        DaemonCodeAnalyzer.getInstance(project).run { restart(); while (isRunning) Thread.sleep(20) }
        return editor.inlayModel.inlays
    }

    /** The first answer of the only server to [request] that is not empty: a server that has the file answers so. */
    fun <R : Any> awaitAnswer(request: suspend (SuspendingLanguageServer<*>) -> R?): R =
        await { runBlocking { server().sendRequestAsync { request(it) } }?.takeUnless { it is Collection<*> && it.isEmpty() } }

    /** Types [text] at [offset] of the editor's document, as one write command. */
    fun type(editor: Editor, offset: Int, text: String) =
        WriteCommandAction.runWriteCommandAction(project, "Typing", null, { editor.document.insertString(offset, text) })

    /** Asserts that the diagnostics last pushed for [name] (`line:column message`) become [expected]. */
    fun assertDiagnostics(name: String, vararg expected: String) {
        val uri = DocumentUri.of(file(name))
        // The timeout is swallowed so that assertEquals reports the expected and actual lists.
        runCatching { await { true.takeIf { diagnostics[uri] == expected.toList() } } }
        assertEquals(expected.toList(), diagnostics[uri])
    }

    /** The annotations the IDE's highlighting puts on [name] (open in an editor) once it has run again. */
    fun highlights(name: String): List<Annotation> = DaemonCodeAnalyzer.getInstance(project).run {
        restart(PsiManager.getInstance(project).findFile(file(name))!!)
        getFileHighlights(file(name))
    }

    override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, diagnostics: PublishDiagnosticsParams) {
        this.diagnostics[DocumentUri.of(diagnostics.uri)] =
            diagnostics.diagnostics.map { "${it.range.start.line + 1}:${it.range.start.character + 1} ${it.message}" }
    }

    override fun serverStarted(configuration: LanguageServerConfiguration<*>, startAttempt: Int) {
        events += "started $startAttempt"
    }

    override fun serverCrashed(descriptor: LanguageServerDescriptor<*>) {
        events += "crashed"
    }

    override fun tooManyStartAttempts(descriptor: LanguageServerDescriptor<*>) {
        events += "too many"
    }

    override fun serverStopped(descriptor: LanguageServerDescriptor<*>) {
        events += "stopped"
    }

    override fun close() {
        // Taken before the support is removed, because removing it stops its servers. For example,
        // 1 running and 2 stopped means waiting for 3 stops.
        val running = LanguageServerManager.getInstance(project).serverConfigurations().size
        val stopped = events.count { it == "stopped" }
        LanguageServerSupportRegistry.getInstance().remove(support)
        await { (events.count { it == "stopped" } >= stopped + running).takeIf { it } }
        ApplicationManager.getApplication().exit()
        // Deletes the temp directory, not only the project folder.
        folder.parent.toFile().deleteRecursively()
    }
}

/** A support of the given descriptors, each started when a file it supports opens. */
class TestSupport(descriptors: (LanguageServerSupport) -> List<LanguageServerDescriptor<*>>) : LanguageServerSupport {
    override val id = LanguageServerSupportId("test")
    /**
     * A failing child job does not cancel its siblings.
     */
    override val pluginScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val descriptors = descriptors(this)

    override fun fileOpened(project: Project, file: VirtualFile, starter: LanguageServerSupport.LanguageServerStarter) =
        descriptors.filter { it.isSupported(file) }.forEach(starter::ensureStarted)
}

/** The first non-null value of [value], polled for at most 60 s. */
fun <T : Any> await(value: () -> T?): T {
    // value is called every 20 ms until it gives non-null or 60 s pass.
    val deadline = System.currentTimeMillis() + 60_000
    while (System.currentTimeMillis() < deadline) {
        value()?.let { return it }
        Thread.sleep(20)
    }
    return fail("Timed out")
}
