package dev.j_a.ide.lsp4j.jsonrpc

import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessHandler
import dev.j_a.ide.lsp4j.RunSafely.runSafely
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.MessageConsumer
import org.eclipse.lsp4j.jsonrpc.RemoteEndpoint
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * 64 * 1024 = 65536 characters.
 */
private const val ERROR_OUTPUT_LIMIT = 64 * 1024

/**
 * Starts a language server as a local process from [commandLine] and connects [localService] to it
 * over the process's standard input and output. The server's error output is kept (its last
 * [ERROR_OUTPUT_LIMIT] characters).
 *
 * An exit of the process after the `shutdown` request or the `exit` notification was sent, or after
 * [shutdown], is expected; any other exit is reported once to [onTermination] with the exit code and
 * the error output. [onShutdown] is called when the launcher shuts down.
 */
class LocalProcessLauncher<T>(
    commandLine: List<String>,
    localService: Any,
    remoteInterface: Class<T>,
    private val onShutdown: () -> Unit,
    onTermination: (exitCode: Int, errorOutput: String?) -> Unit,
) : ShutdownAwareLauncher<T>, ProcessAwareLauncher {
    /**
     * The process starts during construction; a start failure is thrown from the constructor.
     */
    private val serverProcess = ProcessBuilder(commandLine).start()
    override val process: ProcessHandler = OSProcessHandler(serverProcess, commandLine.joinToString(" "))

    @Volatile
    private var exitExpected = false
    private val isShutDown = AtomicBoolean()
    /**
     * This stays null until startListening, and shutdown then skips cancelling it.
     */
    private var listening: Future<Void>? = null
    private val executor = Executors.newCachedThreadPool()

    private val errorOutput = StringBuilder()
    /**
     * The thread is a daemon, so a blocked read does not keep the JVM alive.
     */
    private val errorReader = thread(isDaemon = true) {
        // reading ends when the process is destroyed, which closes the stream
        runCatching {
            serverProcess.errorStream.bufferedReader().forEachLine { line ->
                synchronized(errorOutput) {
                    errorOutput.appendLine(line)
                    // Only the last 65536 characters are kept; the oldest text is cut, possibly
                    // mid-line.
                    if (errorOutput.length > ERROR_OUTPUT_LIMIT) errorOutput.delete(0, errorOutput.length - ERROR_OUTPUT_LIMIT)
                }
            }
        }
    }

    private val launcher: Launcher<T> = Launcher.Builder<T>()
        .setLocalService(localService)
        .setRemoteInterface(remoteInterface)
        .setInput(serverProcess.inputStream)
        .setOutput(serverProcess.outputStream)
        .setExecutorService(executor)
        .wrapMessages { consumer ->
            MessageConsumer { message ->
                // the server may exit once it was asked to shut down
                if (message is RequestMessage && message.method == "shutdown" ||
                    message is NotificationMessage && message.method == "exit"
                ) exitExpected = true
                // The flag is set before the message is passed on, so an exit that follows at once
                // is already expected.
                consumer.consume(message)
            }
        }
        .create()

    init {
        // If the process has already exited, this runs at once on the constructing thread.
        serverProcess.onExit().thenRun {
            // Waiting up to one second lets the reader collect the last error output before it is
            // reported.
            errorReader.join(1000)
            // exitValue does not throw here because the process has exited.
            if (!exitExpected) onTermination(serverProcess.exitValue(), synchronized(errorOutput) { errorOutput.toString() })
        }
    }

    override fun startListening(): Future<Void> = launcher.startListening().also { listening = it }

    override fun getRemoteProxy(): T = launcher.remoteProxy

    override fun getRemoteEndpoint(): RemoteEndpoint = launcher.remoteEndpoint

    override fun shutdown() {
        // Only the first call shuts down; later calls return at once.
        if (!isShutDown.compareAndSet(false, true)) return
        // This is set first, so the exit caused by destroying the process is not reported as a
        // termination.
        exitExpected = true
        runSafely { listening?.cancel(true) }
        runSafely { serverProcess.outputStream.close() }
        runSafely {
            // Descendants are collected while the parent still lives, because after it dies they
            // may no longer be reachable from it.
            serverProcess.descendants().forEach { it.destroy() }
            process.destroyProcess()
        }
        // This interrupts the threads lsp4j uses for reading and dispatching.
        executor.shutdownNow()
        // onShutdown runs last, and its failure is contained.
        runSafely(onShutdown)
    }
}
