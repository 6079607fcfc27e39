/*
 * Runs and tracks the language servers of one project, grouped by the id of their
 * LanguageServerSupport. Each descriptor has at most one entry in a shared multimap guarded by a
 * read-write lock, and that entry moves through Registered (starting), Started, Stopping, Failed
 * and TooManyRestarts statuses. ensureServerStarted writes the Registered marker under the write
 * lock and then initializes the server in a coroutine, swapping the marker for a Started entry on
 * success or a Failed entry on error. Failed entries are retried by a three-second alarm until a
 * descriptor reaches MAX_START_ATTEMPTS. Stopping turns Started entries into Stopping ones, sends
 * shutdown and exit, then removes them, and lifecycle events go out on the project message bus.
 */
package dev.j_a.ide.lsp.impl.languageServer

import com.google.common.collect.ArrayListMultimap
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.BulkAwareDocumentListener
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.platform.util.coroutines.childScope
import com.intellij.util.Alarm
import com.intellij.util.SingleAlarm
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.LanguageServerSupportId
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.withRequestTimeout
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequests
import dev.j_a.ide.lsp.features.documentSynchronization.FullSyncDocumentChangeListener
import dev.j_a.ide.lsp.features.documentSynchronization.IncrementalSyncDocumentChangeListener
import dev.j_a.ide.lsp.features.documentSynchronization.LanguageServerEditorListener
import dev.j_a.ide.lsp.impl.asDisposable
import dev.j_a.ide.lsp.impl.client.DefaultIdeLanguageClient
import dev.j_a.ide.lsp.impl.registry.DefaultLanguageServerSupportRegistry
import dev.j_a.ide.lsp.kotlin.services.adapters.CancellationListener
import dev.j_a.ide.lsp.kotlin.services.adapters.LanguageClientAdapter
import dev.j_a.ide.lsp.kotlin.services.adapters.NoOpCancellationListener
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import dev.j_a.ide.lsp4j.RunSafely
import dev.j_a.ide.lsp4j.jsonrpc.ProcessAwareLauncher
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import net.jcip.annotations.GuardedBy
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.services.LanguageServer
import org.jetbrains.annotations.TestOnly
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantReadWriteLock
import java.util.function.Predicate
import kotlin.concurrent.withLock

/**
 * Default implementation of [LanguageServerManager]. It groups language servers by their [LanguageServerSupport].
 *
 * Servers per [LanguageServerSupport] are started lazily by calling [ensureServerStarted].
 */
@Suppress("OPT_IN_USAGE")
class DefaultLanguageServerManager(internal val project: Project) : LanguageServerManager,
    Disposable {

    /**
     * One lock guards registeredDescriptors; lookups take the read lock, and every change to the
     * multimap takes the write lock so a check and the following insert or removal happen
     * together.
     */
    private val serverLock = ReentrantReadWriteLock()
    private val serverReadLock: ReentrantReadWriteLock.ReadLock
        get() = serverLock.readLock()
    private val serverWriteLock: ReentrantReadWriteLock.WriteLock
        get() = serverLock.writeLock()

    /**
     * Keyed by serverSupport.id, with at most one status per descriptor under a key, which
     * findServerStatusLocked asserts; only StartedLanguageServerStatus entries are exposed as
     * configurations.
     */
    @GuardedBy("serverLock")
    private val registeredDescriptors =
        ArrayListMultimap.create<LanguageServerSupportId,
                LanguageServerStatus>()

    /**
     * Volatile because dispose may run on a different thread from the pooled threads that read or
     * write this flag.
     */
    @Volatile
    private var isDisposed = false

    /**
     * Runs restartFailedServers on a pooled thread 3000 ms after the last request and is disposed
     * with this manager; cancelAndRequest restarts the delay, so several failures within three
     * seconds lead to one retry pass.
     */
    private val serverRestartAlarm =
        SingleAlarm({ restartFailedServers() }, 3000, this,
            Alarm.ThreadToUse.POOLED_THREAD)

    /**
     * A second call only logs an error and returns, so servers are stopped once.
     */
    override fun dispose() {
        LOG.debug("Disposing LanguageServermanager")
        if (isDisposed) {
            LOG.error("Already disposed")
            return
        }
        isDisposed = true
        // Blocking shutdown is used only when the whole application is going away outside unit
        // tests, where a pooled thread might not finish; otherwise the Stopping statuses are
        // processed on a pooled thread.
        stopServers(blocking = ApplicationManager.getApplication().isDisposed && !ApplicationManager.getApplication().isUnitTestMode)
        // assert that no running servers are left
        serverReadLock.withLock {
            // This holds in both modes, because stopServers replaces every Started entry with a
            // Stopping entry before it releases the write lock.
            assert(registeredDescriptors.values()
                .filterIsInstance<StartedLanguageServerStatus<*>>()
                .isEmpty()) {
                "list of running servers must be empty"
            }
        }
    }

    /**
     * Only Started entries count, so a descriptor that is still starting, stopping or failed
     * contributes nothing; the list is built while the read lock is held.
     */
    fun findServerConfigurations(id: LanguageServerSupportId): Collection<LanguageServerConfiguration<*>> =
        serverReadLock.withLock {
            registeredDescriptors[id]
                .filterIsInstance<StartedLanguageServerStatus<*>>()
                .map { it.serverConfiguration }
        }.also {
            LOG.debug("Found ${it.size} server configurations for $id")
        }

    /**
     * The unchecked cast relies on the descriptor type check: a configuration whose descriptor is
     * a T was made for a server of type S.
     */
    fun <T : LanguageServerDescriptor<S>, S : LanguageServer> findServerConfigurations(
        type: Class<T>,
    ): Collection<LanguageServerConfiguration<S>> = serverReadLock.withLock {
        registeredDescriptors.values().filterIsInstance<StartedLanguageServerStatus<*>>()
            .map { it.serverConfiguration }.mapNotNull {
                @Suppress("UNCHECKED_CAST")
                if (type.isInstance(it.descriptor)) {
                    it as LanguageServerConfiguration<S>
                } else null
            }
    }.also {
        LOG.debug("Found ${it.size} server configurations for type $type")
    }


    /**
     * The predicate runs on the snapshot from serverConfigurations, after the read lock has been
     * released.
     */
    override fun findServerConfigurations(filter: Predicate<LanguageServerConfiguration<*>>): Collection<LanguageServerConfiguration<*>> =
        serverConfigurations().filter { filter.test(it) }


    /**
     * singleOrNull gives null both when no configuration matches and when more than one does.
     */
    override fun findServerConfiguration(id: LanguageServerConfigurationId): LanguageServerConfiguration<*>? =
        this.findServerConfigurations(Predicate<LanguageServerConfiguration<*>> { it.id == id }).singleOrNull()


    override fun serverConfigurations(): Collection<LanguageServerConfiguration<*>> =
        this.serverReadLock.withLock {
            registeredDescriptors.values().filterIsInstance<StartedLanguageServerStatus<*>>()
                .map { it.serverConfiguration }
        }

    /**
     * Callers outside the retry path start counting at zero, so the next launch is attempt 1.
     */
    fun ensureServerStarted(descriptor: LanguageServerDescriptor<*>) {
        ensureServerStarted(descriptor, 0)
    }


    /**
     * Uses the default blocking mode, so the caller waits until every selected server has been
     * shut down; entries of that support in any status are removed.
     */
    override fun stopServers(serverSupport: LanguageServerSupport) {
        stopServers { it.serverSupportId == serverSupport.id }
    }

    /**
     * Only a Started entry whose configuration is equal to the given one matches.
     */
    fun stopServer(configuration: LanguageServerConfiguration<*>) {
        stopServers {
            it is StartedLanguageServerStatus<*> && it.serverConfiguration == configuration
        }
    }

    /**
     * The blocking stop runs on a pooled thread so the caller is not held up; the server is
     * started again only if some entry for the descriptor was removed, so a descriptor with no
     * entry is not started here.
     */
    fun ensureServerRestart(
        descriptor: LanguageServerDescriptor<*>,
    ) {
        ApplicationManager.getApplication().executeOnPooledThread {
            if (stopServers(blocking = true) { it.descriptor == descriptor }) {
                ensureServerStarted(descriptor)
            }
        }
    }

    /**
     * Restarts the configuration's descriptor only when a Started entry for exactly this
     * configuration was present and removed.
     */
    fun ensureServerRestart(
        configuration: LanguageServerConfiguration<*>,
    ) {
        ApplicationManager.getApplication().executeOnPooledThread {
            if (stopServers(blocking = true) {
                    it is StartedLanguageServerStatus<*> && it.serverConfiguration == configuration
                }) {
                ensureServerStarted(configuration.descriptor)
            }
        }
    }

    /**
     * Exposes the raw status entries, whatever their kind, for tests.
     */
    @get:TestOnly
    internal val allServerStatusItems: Collection<LanguageServerStatus>
        get() = serverReadLock.withLock {
            registeredDescriptors.values()
        }

    /**
     * Invoked by the launcher's process-termination callback; crashed servers become Failed
     * entries and are picked up by the restart alarm.
     */
    private fun handleServerProcessTermination(
        descriptor: LanguageServerDescriptor<*>,
        errorCause: String?,
        cause: Throwable?,
    ) {

        // Every entry for the descriptor is removed first, so a Registered or Stopping entry is
        // dropped too and only previously Started servers are re-added as Failed.
        val terminatingServers: List<StartedLanguageServerStatus<*>> = serverWriteLock.withLock {
            // collect all statuses of this descriptor
            val allServers: Set<LanguageServerStatus> =
                registeredDescriptors.values()
                    .filter { it.descriptor == descriptor }
                    .toSet()
            // remove them from the registry and report those which were not running
            registeredDescriptors.values().removeAll(allServers)
            // Only a Started server has a process that can end unexpectedly, so a termination
            // reported for any other status is logged as an error.
            val nonRunning = allServers.filter { it !is StartedLanguageServerStatus<*> }
            if (nonRunning.isNotEmpty()) {
                // escapeLineBreak keeps the server's error output on a single log line; a null
                // error output becomes an empty string.
                val lineBreakError = StringUtil.escapeLineBreak(errorCause ?: "")
                LOG.error("Non-running servers reported to have terminated unexpectedly. Descriptor: $descriptor, servers: $nonRunning. Error log: $lineBreakError.")
            }

            // Each Failed entry keeps the attempt count stored in its Started entry, so repeated
            // crashes count toward MAX_START_ATTEMPTS.
            val terminating = allServers.filterIsInstance<StartedLanguageServerStatus<*>>()
            terminating.forEach { status ->
                registeredDescriptors.put(descriptor.serverSupport.id,
                    FailedLanguageServerStatus(status.descriptor, cause, status.previousStartAttempts))
                // runSafely keeps a failing launcher shutdown from stopping the scope cancellation
                // or the entries for later servers.
                RunSafely.runSafely { status.serverLauncher.shutdown() }
                RunSafely.runSafely { status.serverScope.cancel("handleUnexpectedServerTermination") }
            }
            terminating
        }
        // The crash event is published on a pooled thread after the lock is released, so listeners
        // never run while the write lock is held.
        if (terminatingServers.isNotEmpty()) {
            // We removed all running servers for this descriptor, notify listeners that the server crashed
            ApplicationManager.getApplication().executeOnPooledThread {
                project.messageBus.syncPublisher(LanguageServerManagerListener.TOPIC)
                    .serverCrashed(descriptor)
            }
        }
        // Requested even when nothing was running, which only delays the next retry pass.
        this.serverRestartAlarm.cancelAndRequest()
    }

    /**
     * Ensures a server for the [descriptor] is started or starts a new one by querying [LanguageServerDescriptor.createServerLauncher].
     */
    private fun ensureServerStarted(
        descriptor: LanguageServerDescriptor<*>,
        previousStartAttempts: Int,
    ) {
        // Any existing entry, including Failed, Stopping or TooManyRestarts, makes this a no-op,
        // so a failed descriptor starts again only after restartFailedServers or stopServers
        // removes its entry.
        LOG.debug("ensureServerStarted for $descriptor")
        // Let exception fall through if not found, we'll propagate errors to the caller.
        DefaultLanguageServerSupportRegistry.getInstance()
            .assertIsRegistered(descriptor.serverSupport.id)

        // The return inside the inline withLock lambda leaves the whole function and releases the
        // lock, so a second caller that finds the Registered marker does not launch a second
        // server.
        val status: RegisteredLanguageServerStatus = this.serverWriteLock.withLock {
            // Nothing to do if a server is already registered for this descriptor
            val lastStatus = findServerStatusLocked(descriptor)
            if (lastStatus != null) {
                LOG.debug("Found existing server for $descriptor: $lastStatus")
                return
            }
            // Mark the server as starting so further calls do not pile up for the same descriptor
            RegisteredLanguageServerStatus(descriptor,
                previousStartAttempts).also {
                // Keeping the marker in the registry lets a stop issued during initialization
                // remove it, and launchLanguageServer checks for this before publishing the
                // server.
                this.registeredDescriptors.put(descriptor.serverSupport.id,
                    it)
            }
        }
        // Launch server
        startServer(status, previousStartAttempts)
    }

    /**
     * Returns true if any entry matched, whatever its status; only Started entries need a
     * shutdown, and all other matched entries are simply dropped.
     */
    private fun stopServers(
        blocking: Boolean = true,
        selector: (LanguageServerStatus) -> Boolean = { true },
    ): Boolean {
        var removed = false
        val stoppingServers = this.serverWriteLock.withLock {
            // Server is pending to stop, remove it from watched list so new calls to #ensureServerStarted do not
            // join to the same descriptor
            val allStoppingServers = this.registeredDescriptors.values().filter { selector(it) }.toSet()
            // Dropping a Registered marker here causes launchLanguageServer to shut that server
            // down once initialize returns instead of registering it.
            removed = this.registeredDescriptors.values().removeAll(allStoppingServers)
            // stopping() copies the server, launcher and scope of each Started entry into a
            // Stopping status.
            val stoppingStatuses = allStoppingServers
                .filterIsInstance<StartedLanguageServerStatus<*>>()
                .map { it.stopping() }
            // map to stopping status so we keep track of it
            stoppingStatuses.forEach {
                // Stopping entries stay registered until processServerShutdown removes them, so
                // ensureServerStarted for that descriptor does nothing while shutdown is in
                // progress.
                this.registeredDescriptors.put(it.serverSupportId, it)
            }
            if (blocking) {
                // NonCancellable lets shutdown and cleanup finish even if the calling context is
                // cancelled; in this mode the write lock is held for the whole shutdown, so other
                // registry access waits.
                runBlocking(NonCancellable) {
                    processServerShutdown(stoppingStatuses)
                }
                // processServerShutdown removes each Stopping status in its finally block, so none
                // should remain after a blocking run.
                assert(stoppingStatuses.none { registeredDescriptors.containsValue(it) }) {
                    "None of $stoppingStatuses must not be contained in registered descriptors ${registeredDescriptors.values()}"
                }
            }
            stoppingStatuses
        }

        // In non-blocking mode the Stopping entries are already registered under the lock, and the
        // slow shutdown runs on a pooled thread after the lock is released.
        if (!blocking) {
            ApplicationManager.getApplication().executeOnPooledThread {
                runBlocking(NonCancellable) {
                    processServerShutdown(stoppingServers)
                }
            }
        }
        // Whether any entry was removed, started or not
        return removed
    }

    /**
     * The caller must hold serverLock; the lookup scans only the bucket of the descriptor's
     * support id and compares descriptors by equality.
     */
    private fun findServerStatusLocked(descriptor: LanguageServerDescriptor<*>): LanguageServerStatus? {
        val serverSupportId = descriptor.serverSupport.id
        return this.registeredDescriptors[serverSupportId]
            .filter {
                assert(it.serverSupportId == serverSupportId)
                it.descriptor == descriptor
            }
            .also {
                // ensureServerStarted checks for an existing entry under the write lock before
                // inserting, so two entries for the same descriptor indicate broken bookkeeping.
                assert(it.size <= 1) { "Found more than one entry for pair serverSupport/descriptor: $it" }
            }.singleOrNull()
    }

    /**
     * Checks the attempt limit and then runs the asynchronous launch.
     */
    private fun startServer(
        serverStatus: RegisteredLanguageServerStatus,
        previousStartAttempts: Int,
    ) {
        // we now need to ensure a new server is started for a specific descriptor
        serverStatus.serverSupport.logger.debug("Launching new server for descriptor $serverStatus")
        // Example: previousStartAttempts 2 gives attempt 3, which is still allowed, while 3 gives
        // 4, which exceeds MAX_START_ATTEMPTS and returns without launching.
        val startAttempt = previousStartAttempts + 1
        if (startAttempt > MAX_START_ATTEMPTS) {
            // Give up after too many start attempts
            LOG.warn("Attempt to restart server too often: $serverStatus")
            return
        }
        // Passing NonCancellable replaces the scope's job, so cancelling pluginScope does not
        // interrupt a launch halfway through.
        serverStatus.descriptor.serverSupport.pluginScope.launch(NonCancellable) {
            launchLanguageServer(serverStatus, serverStatus.descriptor, startAttempt)
        }
    }

    /**
     * Builds capabilities, client and launcher, sends initialize, swaps the Registered marker for
     * a Started entry, and then sends initialized; each failure path records a Failed status
     * instead.
     */
    internal suspend fun <T : LanguageServer> launchLanguageServer(
        serverStatus: RegisteredLanguageServerStatus,
        descriptor: LanguageServerDescriptor<T>,
        startAttempt: Int,
    ) {

        descriptor.prepareForLaunch()

        // Workspace folders are looked up inside a read action because they come from the project
        // model.
        val workspaceFolders = readAction { descriptor.workspaceFolders.findWorkspaceFolders(
            project) }

        // The same capabilities object is customized by the descriptor, passed to the client, and
        // sent in the initialize parameters, so the client and server see the same values.
        val capabilities = createDefaultClientCapabilities()

        descriptor.customize(capabilities)

        // One child scope per server on Dispatchers.IO; cancelling it on failure, crash or
        // shutdown ends all of that server's coroutines.
        val serverScope = descriptor.serverSupport.pluginScope.childScope(
            "LSP scope for $descriptor", Dispatchers.IO)

        // The descriptor may wrap or replace the client; the lambda builds the default
        // DefaultIdeLanguageClient.
        val languageClientAdapter: LanguageClientAdapter = descriptor.createLanguageClient(
            capabilities, serverScope, Dispatchers.IO)
            { DefaultIdeLanguageClient(project, descriptor, IntWorkDoneSequence(), capabilities) }

        // The launch depends on the adapter's delegate being a DefaultIdeLanguageClient; any other
        // delegate makes this cast throw.
        @Suppress("UNCHECKED_CAST")
        val languageClient = languageClientAdapter.delegate as DefaultIdeLanguageClient

        // This sequence supplies only the initialize request's token.
        val workDoneProgressSequence = IntWorkDoneSequence()

        val initializeParams =
            createDefaultInitializeParams(capabilities, workspaceFolders)
        // A work-done token is attached only when the descriptor enables progress reporting for
        // initialize.
        if (descriptor.isWorkDoneProgressEnabled(ServerRequests.Lifecycle.initialize)) {
            initializeParams.workDoneToken = workDoneProgressSequence.nextToken()
        }

        // The descriptor customizes the parameters last, so it can override the defaults and the
        // token.
        descriptor.customize(initializeParams)

        val serverLauncher: ShutdownAwareLauncher<T> =
            try {
                // The first callback shuts the client down, and the second reports an unexpected
                // process exit to handleServerProcessTermination; the exit code is not used.
                descriptor.createServerLauncher(
                    languageClientAdapter,
                    { languageClient.shutdown() },
                    { exitCode, errorOutput ->
                        // Take care of handling abnormal process terminations
                        this.handleServerProcessTermination(descriptor, errorOutput, null)
                    }
                )
            } catch (t: Exception) {
                // Let the caller know we failed to launch
                this.handleServerLaunchFailure(serverScope, serverStatus, t)
                return
            }

        LOG.debug("Initializing new LSP server for $descriptor")

        // Cancellation notifications go to the client if it listens, otherwise to the adapter, and
        // otherwise they are discarded.
        val cancellationListener: CancellationListener =
            (languageClient as? CancellationListener) ?: (languageClientAdapter as? CancellationListener) ?: NoOpCancellationListener
        // Initialize and register resulting launcher
        val suspendingWrapper = SuspendingIdeLanguageServerAdapter(
            serverLauncher.remoteProxy,
            serverScope,
            cancellationListener,
            Dispatchers.IO,
        )
        // The launcher begins reading messages before initialize is sent, so the response can
        // arrive.
        serverLauncher.startListening()
        // The client gets the server wrapper before initialize is sent.
        languageClient.setupRemoteServer(suspendingWrapper)

        // withRequestTimeout bounds initialize by the descriptor's timeout, which surfaces as a
        // TimeoutCancellationException.
        val initializeResult: InitializeResult = try {
            // Start server and await for its capabilities
            descriptor.withRequestTimeout(ServerRequests.Lifecycle.initialize) {
                suspendingWrapper.initialize(initializeParams)
            }
        } catch (t: Exception) {
            RunSafely.runSafely { serverLauncher.shutdown() }
            // TimeoutCancellationException is itself a CancellationException, so it has to be
            // matched first; any other cancellation is unexpected because this coroutine runs
            // under NonCancellable.
            val retry = when (t) {
                is TimeoutCancellationException -> true
                is CancellationException -> throw IllegalStateException("Unexpected cancellation in NonCancellable block")
                is ResponseErrorException -> {
                    // An error response leads to a retry only when its data is a JSON object whose
                    // "retry" field is true; other errors are recorded as failures without
                    // scheduling a retry.
                    val data = t.responseError.data
                    data is JsonObject && data.get("retry") == JsonPrimitive(true)
                }
                else -> false
            }
            // Let the caller know we failed to launch
            this.handleServerLaunchFailure(serverScope, serverStatus, t, retry)
            return
        }

        if (LOG.isDebugEnabled) {
            LOG.debug("Received init result from server for $descriptor: $initializeResult")
        }

        // Capabilities are filled in before the configuration is built, because
        // initServerListeners reads them.
        languageClient.serverCapabilities.init(initializeResult.capabilities)
        // The disposable ends with serverScope, so document listeners registered on it are removed
        // when the server's scope is cancelled.
        val disposable = serverScope.asDisposable()
        // The server has been successfully initialized; hand it over to the appropriate registry
        val serverConfig = this.serverWriteLock.withLock {
            // The Registered marker is swapped for the Started entry under one lock, so readers
            // never see both or neither. A marker that is gone was stopped while the server
            // initialized, so the server is shut down instead.
            if (!this.registeredDescriptors.remove(
                serverStatus.serverSupportId,
                serverStatus
            )) return@withLock null

            DefaultLanguageServerConfiguration(
                this.project,
                descriptor,
                disposable,
                suspendingWrapper,
                languageClient.serverCapabilities,
                serverLauncher,
                (serverLauncher as? ProcessAwareLauncher)?.process,
                initializeResult.serverInfo,
                capabilities,
                languageClient,
                languageClientAdapter,
            ).also {
                this.registeredDescriptors.put(serverStatus.serverSupportId,
                    StartedLanguageServerStatus(descriptor, it, serverLauncher, serverScope,
                        startAttempt))
            }
        } ?: return processServerShutdown(listOf(StoppingLanguageServerStatus(descriptor, suspendingWrapper, serverLauncher, serverScope)))

        // The client gets its configuration and the listeners are subscribed before initialized is
        // sent.
        languageClient.setupServerConfiguration(serverConfig)
        initServerListeners(serverConfig, disposable)
        suspendingWrapper.initialized(InitializedParams())

        // notify listeners that the server has started
        withContext(Dispatchers.Default) {
            project.messageBus.syncPublisher(LanguageServerManagerListener.TOPIC)
                .serverStarted(serverConfig, startAttempt)
        }
    }

    /**
     * Document changes are forwarded only in the sync mode the server reported.
     */
    private fun initServerListeners(
        configuration: LanguageServerConfiguration<*>,
        serverDisposable: Disposable,
    ) {
        // The connection is tied to the configuration's disposable, so the subscriptions end with
        // this server.
        val serverListeners = this.project.messageBus.connect(configuration.disposable)
        val serverCapabilities = configuration.serverCapabilities

        // Editor listener
        serverListeners.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER,
            LanguageServerEditorListener(configuration))

        // Document listener
        val documentListener: BulkAwareDocumentListener? = when {
            // Full sync is checked first, so a server that reports both modes gets full-document
            // updates; a server that reports neither gets no document listener.
            serverCapabilities.contains(
                ServerFeatures.TextSync.fullTextDocumentSync) -> FullSyncDocumentChangeListener(
                configuration)

            serverCapabilities.contains(
                ServerFeatures.TextSync.incrementalTextDocumentSync
            ) -> IncrementalSyncDocumentChangeListener(configuration)

            else -> null
        }
        if (documentListener != null) {
            EditorFactory.getInstance().eventMulticaster.addDocumentListener(documentListener,
                serverDisposable)
        }
    }


    /**
     * Replaces the Registered marker with a Failed entry and schedules a retry pass when retry is
     * true.
     */
    private suspend fun handleServerLaunchFailure(
        serverScope: CoroutineScope,
        serverStatus: RegisteredLanguageServerStatus,
        error: Throwable,
        retry: Boolean = true,
    ) {
        val descriptor = serverStatus.descriptor
        LOG.warn("LSP server failed to launch, descriptor $descriptor", error)
        // Cancelling the scope ends any coroutines that the client or launcher already started.
        serverScope.cancel("Server failed to launch")
        // Example: a first launch stored previousStartAttempts 0, so the Failed entry records 1
        // attempt.
        val startAttempts = serverStatus.previousStartAttempts + 1
        // The Failed entry is written under the write lock, so ensureServerStarted sees it and
        // does not start another launch before the retry pass.
        this.serverWriteLock.withLock {
            registeredDescriptors
                .remove(descriptor.serverSupport.id, serverStatus)
            this.registeredDescriptors
                .put(descriptor.serverSupport.id,
                    FailedLanguageServerStatus(descriptor,
                        error,
                        startAttempts))
        }
        withContext(Dispatchers.Default) {
            project.messageBus.syncPublisher(LanguageServerManagerListener.TOPIC)
                .serverStartFailed(descriptor, startAttempts, error)
        }
        // When retry is false, the Failed entry stays until a stop removes it.
        if (retry) {
            // enqueue failed servers for retry
            this.serverRestartAlarm.cancelAndRequest()
        }
    }

    /**
     * Runs on the alarm's pooled thread; each pass either retries a Failed entry or marks it
     * terminal.
     */
    private fun restartFailedServers() {
        val (retryableServers, persistentFailures) = serverWriteLock.withLock {
            // Retry only failed servers.
            val allFailedServers = registeredDescriptors.values()
                .filterIsInstance<FailedLanguageServerStatus>()
                .toSet()
            // Failed entries are removed first, so ensureServerStarted does not find them and
            // return early.
            registeredDescriptors.values().removeAll(allFailedServers)
            // Example: a Failed entry with 2 attempts is retried as attempt 3; if that fails it
            // records 3, and the next pass turns it into TooManyRestarts.
            val retryableServers = allFailedServers.filter {
                it.previousStartAttempts < MAX_START_ATTEMPTS
            }
            val persistentFailures = allFailedServers.filter {
                it.previousStartAttempts >= MAX_START_ATTEMPTS
            }
            // map to terminal status
            persistentFailures.forEach { status ->
                registeredDescriptors.put(status.serverSupportId,
                    TooManyRestartsLanguageServerStatus(status.descriptor))
            }
            // A TooManyRestarts entry stays registered and blocks ensureServerStarted for that
            // descriptor until a stop removes it.
            retryableServers to persistentFailures
        }

        // start failed servers except the ones with too many start attempts
        retryableServers.forEach { status ->
            ensureServerStarted(status.descriptor, status.previousStartAttempts)
        }
        // finally notify all servers that have too many restarts
        persistentFailures.forEach { status ->
            ApplicationManager.getApplication().executeOnPooledThread {
                project.messageBus.syncPublisher(LanguageServerManagerListener.TOPIC)
                    .tooManyStartAttempts(status.descriptor)
            }
        }
    }

    /**
     * Processes the servers one after another; each status is removed and reported even if its
     * shutdown fails.
     */
    internal suspend fun processServerShutdown(
        stoppingServers: List<StoppingLanguageServerStatus<*>>,
    ) {
        // A hanging server can delay the servers after it only up to the descriptor's shutdown
        // timeout.
        stoppingServers.forEach { status ->
            try {
                // A timed-out shutdown is logged here and cleanup continues with exit, so a
                // hanging server is still torn down.
                try {
                    status.descriptor.withRequestTimeout(ServerRequests.Lifecycle.shutdown) {
                        status.server.shutdown()
                    }
                }
                catch (e: TimeoutCancellationException) {
                    LOG.warn("Timeout of shutdown of server $status", e)
                }
                // proceed to exit and resource cleanup
                RunSafely.runSafely { status.server.exit() }
                // Each cleanup step is wrapped separately, so a failure in one does not skip the
                // rest.
                RunSafely.runSafely { status.serverLauncher.shutdown() }
                RunSafely.runSafely { status.serverScope.cancel("stoppingServerStatus") }
            }
            catch (e: CancellationException) {
                // Cancellation propagates to the caller, but the finally block still removes the
                // status and publishes the event.
                throw e
            }
            catch (e: Exception) {
                // Any other error is logged, and processing continues with the next server.
                LOG.warnInProduction(e)
            }
            finally {
                // Even if we fail to shutdown properly, we purge it from our internal list
                serverWriteLock.withLock {
                    // Only this exact Stopping status is removed, so an entry registered for the
                    // same descriptor in the meantime stays.
                    this.registeredDescriptors.values().remove(status)
                }
                // notify listeners that we stopped
                withContext(Dispatchers.Default) {
                    // serverStopped is published on Dispatchers.Default, after the write lock has
                    // been released.
                    project.messageBus.syncPublisher(LanguageServerManagerListener.TOPIC)
                        .serverStopped(status.descriptor)
                }
            }
        }
    }

    companion object {
        private val LOG: Logger = Logger.getInstance(DefaultLanguageServerManager::class.java)

        /**
         * Applies both to the launch check in startServer and to the partition in
         * restartFailedServers.
         */
        private const val MAX_START_ATTEMPTS = 3

        /**
         * The cast requires that the project's LanguageServerManager service is this class.
         */
        fun getInstance(
            project: Project,
        ): DefaultLanguageServerManager =
            LanguageServerManager.getInstance(project) as DefaultLanguageServerManager
    }
}

/** The parts of a started server are typed alike only inside a function that names the server type. */
private fun <T : LanguageServer> StartedLanguageServerStatus<T>.stopping() =
    StoppingLanguageServerStatus(descriptor, serverConfiguration.server, serverLauncher, serverScope)
