/*
 * Gathers the diagnostics that each configured language server holds for one file and merges three
 * sources: diagnostics the server pushed, per-registration pull requests and a workspace-wide
 * request. Each source has its own concurrent soft map, stored as user data on the server
 * configuration and created on first use. Push entries are only written by registerPushDiagnostics
 * and are read here as they are. Pull and workspace entries are refreshed when read, whenever
 * their stored version differs from the open document's version. refreshWorkspaceDiagnostics drops
 * the workspace map, so the next read starts from an empty cache.
 */
package dev.j_a.ide.lsp.features.diagnostics

import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.removeUserData
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.containers.ContainerUtil

import dev.j_a.ide.lsp.PluginKey
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri

import java.util.concurrent.ConcurrentMap

import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.PreviousResultId
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

/**
 * One instance per project, obtained through getInstance.
 */
@Service(Service.Level.PROJECT)
internal class LanguageServerDiagnosticService(
    val project: Project
) {

    companion object {
        /**
         * Push entries are keyed by URI with a null registration identifier, so each document has
         * at most one push entry per configuration.
         */
        private val DOCUMENT_PUSH_DIAGNOSTICS_KEY: Key<ConcurrentMap<UriWithIdentifier, CachedTextDocumentDiagnostics>> =
            PluginKey.create("dev.j_a.lsp.textDocumentPushDiagnostics")
        /**
         * Pull entries are keyed by URI and provider identifier, so reports from several
         * diagnostic registrations for the same document are kept apart.
         */
        private val DOCUMENT_PULL_DIAGNOSTICS_KEY: Key<ConcurrentMap<UriWithIdentifier, CachedTextDocumentDiagnostics>> =
            PluginKey.create("dev.j_a.lsp.textDocumentPullDiagnostics")
        /**
         * Workspace entries are keyed by URI alone, and may cover documents that are not open.
         */
        private val WORKSPACE_DIAGNOSTICS_KEY: Key<ConcurrentMap<DocumentUri, CachedTextDocumentDiagnostics>> =
            PluginKey.create("dev.j_a.lsp.workspaceDiagnostics")

        @JvmStatic
        fun getInstance(project: Project): LanguageServerDiagnosticService = project.service()
    }

    suspend fun diagnostics(file: VirtualFile): Map<LanguageServerConfigurationId, List<Diagnostic>> {
        // If the file yields no versioned identifier, the method returns an empty map and no
        // server is consulted.
        val documentId = readAction { DocumentUri.versioned(file) } ?: return emptyMap()
        // Every configuration gets an entry, including an empty list when it has nothing to
        // report.
        return LanguageServerManager.getInstance(project).serverConfigurations().associate { configuration ->
            configuration.id to loadDiagnostics(configuration, file, documentId)
        }
    }

    // ──────────────────────────────────────────────────────────────────
    //  Diagnostics
    // ──────────────────────────────────────────────────────────────────

    internal fun refreshWorkspaceDiagnostics(
        configuration: LanguageServerConfiguration<*>
    ) {
        // With the map gone, the next loadWorkspaceDiagnostics creates an empty one and sends its
        // request with no previous result ids.
        configuration.removeUserData(WORKSPACE_DIAGNOSTICS_KEY)
    }

    internal fun registerPushDiagnostics(
        configuration: LanguageServerConfiguration<*>,
        diagnostics: PublishDiagnosticsParams
    ) {
        // If two callers race, putUserDataIfAbsent hands both the map that was stored first, so no
        // update is lost to a discarded map.
        val documents = configuration.getUserData(DOCUMENT_PUSH_DIAGNOSTICS_KEY)
            ?: configuration.putUserDataIfAbsent(DOCUMENT_PUSH_DIAGNOSTICS_KEY, ContainerUtil.createConcurrentSoftMap())
        val id = UriWithIdentifier(DocumentUri.of(diagnostics.uri), null)
        // An empty publish clears the entry instead of storing an empty list, and reading a
        // missing entry also yields no diagnostics.
        if (diagnostics.diagnostics.isEmpty()) {
            documents.remove(id)
        } else {
            // The published version may be null, and a null version makes the entry apply to any
            // document version.
            documents[id] = CachedTextDocumentDiagnostics(
                documentVersion = diagnostics.version,
                resultId = null,
                diagnostics = diagnostics.diagnostics
            )
        }
    }

    /**
     * The three lists are concatenated in order: push, then pull, then workspace. Nothing is
     * deduplicated, so a diagnostic reported through two channels appears twice.
     */
    private suspend fun loadDiagnostics(
        configuration: LanguageServerConfiguration<*>,
        file: VirtualFile,
        documentId: VersionedTextDocumentIdentifier
    ): List<Diagnostic> {
        // get push diagnostics
        val pushDiagnostics = loadTextDocumentPushDiagnostics(configuration, documentId) ?: emptyList()
        // get pull diagnostics
        val pullDiagnostics = loadTextDocumentPullDiagnostics(configuration, file, documentId) ?: emptyList()
        // get workspace diagnostics
        val workspaceDiagnostics = loadWorkspaceDiagnostics(configuration, file, documentId)
        // return merged diagnostics
        return pushDiagnostics +
                pullDiagnostics.flatMap { it.diagnostics } +
                (workspaceDiagnostics?.diagnostics ?: emptyList())
    }

    private fun loadTextDocumentPushDiagnostics(
        configuration: LanguageServerConfiguration<*>,
        documentId: VersionedTextDocumentIdentifier
    ): List<Diagnostic>? {
        val cache = configuration.getUserData(DOCUMENT_PUSH_DIAGNOSTICS_KEY) ?: return null
        // The key must match the one registerPushDiagnostics builds, with a null identifier.
        val diagnostics = cache[UriWithIdentifier(DocumentUri.of(documentId), null)] ?: return null
        // only if the document is still same by version
        return if (diagnostics.documentVersion != null && diagnostics.documentVersion != documentId.version) {
            // For example, stored version 3 against open version 4 gives null. The stale entry
            // stays cached until the next publish replaces or removes it.
            null
        } else {
            diagnostics.diagnostics
        }
    }

    /**
     * Returns the cached entry of each provider after any refresh, or null when none has one. An
     * entry kept after a failed or null request is still returned.
     */
    private suspend fun loadTextDocumentPullDiagnostics(
        configuration: LanguageServerConfiguration<*>,
        file: VirtualFile,
        documentId: VersionedTextDocumentIdentifier
    ): List<CachedTextDocumentDiagnostics>? {
        val providers = configuration.getValueIfSupported(
            file = file,
            serverFeature = ServerFeatures.TextDocument.diagnostic,
            clientFeature = ClientFeatures.TextDocument.diagnostics
        )
        // A null or empty provider list means pull diagnostics are not used for this file.
        if (providers.isNullOrEmpty()) return null
        // update diagnostics if pull diagnostics are supported
        val cache = configuration.getUserData(DOCUMENT_PULL_DIAGNOSTICS_KEY)
            ?: configuration.putUserDataIfAbsent(DOCUMENT_PULL_DIAGNOSTICS_KEY, ContainerUtil.createConcurrentSoftMap())
        val uri = DocumentUri.of(documentId)
        // Providers are handled one after another, each request suspending until its report
        // arrives.
        providers.forEach { provider ->
            val cacheId = UriWithIdentifier(
                documentUri = uri,
                registeredId = provider.identifier,
            )
            val cached = cache[cacheId]
            // A missing entry compares as unequal, so the first read always sends a request. For
            // example, cached version 5 with open version 5 skips the request. The cached entry,
            // possibly null, is passed into the request.
            if (cached?.documentVersion != documentId.version) {
                // request pull diagnostics
                val report = configuration.sendRequestAsync(
                    PullDiagnosticsRequest(documentId, cached)
                )
                // update cache
                if (report != null) {
                    // A null report leaves the old entry as it is; its version still differs, so
                    // the next read asks again.
                    if (report.isRelatedFullDocumentDiagnosticReport()) {
                        val update = report.relatedFullDocumentDiagnosticReport
                        // cache full diagnostics
                        cache[cacheId] = CachedTextDocumentDiagnostics(
                            resultId = update.resultId,
                            diagnostics = update.items,
                            documentVersion = documentId.version
                        )
                    } else if (cached != null && report.isRelatedUnchangedDocumentDiagnosticReport()) {
                        // An unchanged report keeps the cached items and updates only the result
                        // id and version. Without a cached entry it is ignored, so this provider
                        // keeps no entry.
                        val update = report.relatedUnchangedDocumentDiagnosticReport
                        // use cached diagnostics
                        cache[cacheId] = cached.copy(
                            resultId = update.resultId,
                            documentVersion = documentId.version
                        )
                    }
                }
            } else {
                // diagnostics is already present in cache
            }
        }
        // combine pull diagnostics
        return providers
            .mapNotNull { provider ->
                cache[UriWithIdentifier(uri, provider.identifier)]
            }
            .takeIf { it.isNotEmpty() }
    }

    /**
     * Returns the workspace entry for the open document, refreshing the whole workspace cache
     * first unless the entry matches the open version.
     */
    private suspend fun loadWorkspaceDiagnostics(
        configuration: LanguageServerConfiguration<*>,
        file: VirtualFile,
        documentIdentifier: VersionedTextDocumentIdentifier
    ): CachedTextDocumentDiagnostics? {
        val supported = configuration.isSupported(
            file = file,
            serverFeature = ServerFeatures.Workspace.diagnostic,
            clientFeature = ClientFeatures.Workspace.diagnostics
        )
        // A file whose server or client lacks workspace diagnostics gets no workspace diagnostics.
        if (!supported) return null
        val cache = configuration.getUserData(WORKSPACE_DIAGNOSTICS_KEY)
            ?: configuration.putUserDataIfAbsent(WORKSPACE_DIAGNOSTICS_KEY, ContainerUtil.createConcurrentSoftMap())
        // document is opened, and we have a result for it
        val cached = cache[DocumentUri.of(documentIdentifier)]
        // A cached workspace result is returned unchanged while its version is the open document's;
        // an older or absent entry triggers a new workspace request.
        if (cached != null && cached.documentVersion == documentIdentifier.version) {
            return cached
        } else {
            try {
                // Every cached entry that has a result id is reported back, including entries for
                // documents other than this one. Entries without a result id are left out.
                val previousResultIds = cache.entries.mapNotNull { entry ->
                    val resultId = entry.value.resultId
                    if (resultId != null) {
                        PreviousResultId(entry.key.value, resultId)
                    } else {
                        null
                    }
                }
                // The report can contain items for any document, and each of them updates this
                // same cache.
                val report = configuration.sendRequestAsync(
                    WorkspaceDiagnosticsRequest(previousResultIds)
                )
                report?.items?.forEach { documentReport ->
                    if (documentReport.isWorkspaceFullDocumentDiagnosticReport()) {
                        val update = documentReport.workspaceFullDocumentDiagnosticReport
                        // The stored version is the one the server reported, which may be null or
                        // may differ from the open document. In that case the next read requests
                        // again.
                        cache[DocumentUri.of(update.uri)] = CachedTextDocumentDiagnostics(
                            resultId = update.resultId,
                            diagnostics = update.items,
                            documentVersion = update.version
                        )
                    } else if (documentReport.isWorkspaceUnchangedDocumentDiagnosticReport()) {
                        val update = documentReport.workspaceUnchangedDocumentDiagnosticReport
                        val uri = DocumentUri.of(update.uri)
                        val cached = cache[uri]
                        if (cached != null) {
                            // An unchanged report keeps the cached items and takes the version the
                            // server sent for its own document.
                            cache[uri] = cached.copy(
                                resultId = update.resultId,
                                documentVersion = update.version
                            )
                        } else {
                            // Nothing is cached for this URI, so the warning is the only effect.
                            configuration.logger.warn("Previous workspace diagnostics expected, but were not found. URI: $uri")
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception is logged and the method goes on to return whatever is cached,
                // possibly stale.
                configuration.logger.warnInProduction(e)
            }
        }
        // Re-read after the update. The entry may be null, or carry a version that differs from
        // the open one, for example 6 while the editor is at 7. It is returned anyway.
        return cache[DocumentUri.of(documentIdentifier)]
    }
    
}
