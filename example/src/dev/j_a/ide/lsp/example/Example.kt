package dev.j_a.ide.lsp.example

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.LanguageServerSupportId
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.registry.LanguageServerSupportRegistry
import dev.j_a.ide.lsp.api.statusBar.LanguageServerStatus
import dev.j_a.ide.lsp.kotlin.services.adapters.LanguageClientAdapter
import dev.j_a.ide.lsp4j.jsonrpc.LocalProcessLauncher
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import java.io.File
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Plays the IDE user: `<folder> <file> <action> [line:column] [argument]` starts the stand-in IDE on the
 * folder, opens the file in an editor (caret at the 1-based line and column), performs the action, prints
 * what the IDE would show, then stops the servers and exits.
 */
fun main(args: Array<String>) {
    require(args.size >= 3) { "Usage: <folder> <file> <action> [line:column] [argument]" }
    val (folder, fileName, action) = args
    val (line, column) = args.getOrNull(3)?.split(':')?.map { it.toInt() - 1 } ?: listOf(0, 0)
    val support = ExampleLanguageServerSupport()
    try {
        LanguageServerSupportRegistry.getInstance().register(support)
        val project = ProjectManager.getInstance().loadAndOpenProject(folder) ?: error("No folder $folder")
        val file = LocalFileSystem.getInstance().refreshAndFindFileByPath(File(folder, fileName).path) ?: error("No file $fileName in $folder")
        val servers = ServerStates(project)
        FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file, line, column), true)
            ?: error("$fileName cannot be opened in an editor")
        when (action) {
            "status" -> servers.await(support.descriptorsOf(file)).forEach { (descriptor, state) -> println("$descriptor: $state") }
            else -> error("Unknown action $action")
        }
    } finally {
        // the plugin goes away: its servers stop while the project is still open
        LanguageServerSupportRegistry.getInstance().remove(support)
        ApplicationManager.getApplication().exit()
    }
}

/** The state of each server of a project, as the IDE's status bar shows it, from the manager's events. */
private class ServerStates(project: Project) : LanguageServerManagerListener {
    private val states = ConcurrentHashMap<LanguageServerDescriptor<*>, String>()

    init {
        project.messageBus.connect(project).subscribe(LanguageServerManagerListener.TOPIC, this)
    }

    /** The states of [descriptors] once each has started or failed (at most 60 s later). */
    fun await(descriptors: List<LanguageServerDescriptor<*>>): List<Pair<LanguageServerDescriptor<*>, String>> {
        val deadline = System.currentTimeMillis() + 60_000
        while (descriptors.any { !states.containsKey(it) } && System.currentTimeMillis() < deadline) Thread.sleep(50)
        return descriptors.map { it to (states[it] ?: LanguageServerStatus.Starting.name) }
    }

    private fun started(configuration: LanguageServerConfiguration<*>) {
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
        states.remove(descriptor)
    }
}

/** Plays the plugin that uses the library: one server per kind of file, started when such a file opens. */
class ExampleLanguageServerSupport : LanguageServerSupport {
    override val id = LanguageServerSupportId("dev.j_a.lsp.example")
    override val pluginScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val descriptors = listOf(
        ExampleServerDescriptor(this, "typescript-language-server", setOf("ts", "js"), listOf(npmBin("typescript-language-server"), "--stdio")),
        ExampleServerDescriptor(this, "vscode-css-language-server", setOf("css"), listOf(npmBin("vscode-css-language-server"), "--stdio")),
        ExampleServerDescriptor(this, "clangd-19", setOf("c", "cpp", "h"), listOf("clangd-19")),
    )

    fun descriptorsOf(file: VirtualFile): List<LanguageServerDescriptor<*>> = descriptors.filter { it.isSupported(file) }

    override fun fileOpened(project: Project, file: VirtualFile, starter: LanguageServerSupport.LanguageServerStarter) =
        descriptorsOf(file).forEach(starter::ensureStarted)

    /** A server of `example/node_modules`, relative to the working directory. */
    private fun npmBin(name: String) = Paths.get("example", "node_modules", ".bin", name).toAbsolutePath().toString()
}

/** A server started from [commandLine] for the files with one of [extensions]. */
private class ExampleServerDescriptor(
    support: LanguageServerSupport,
    private val name: String,
    private val extensions: Set<String>,
    private val commandLine: List<String>,
) : LanguageServerDescriptor<LanguageServer>(support) {
    override fun isSupported(file: VirtualFile): Boolean = file.extension?.lowercase() in extensions

    override fun createServerLauncher(
        client: LanguageClientAdapter,
        onShutdown: () -> Unit,
        onTermination: (exitCode: Int, errorOutput: String?) -> Unit,
    ): ShutdownAwareLauncher<LanguageServer> = LocalProcessLauncher(commandLine, client, LanguageServer::class.java, onShutdown, onTermination)

    override fun toString(): String = name
}
