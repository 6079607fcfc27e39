/*
 * Fetches semantic tokens for a file from every language server configuration that supports them
 * and turns them into highlight markup. A versioned document identifier is captured under a read
 * action. Each configuration then gets a soft, concurrent cache keyed by document identifier. A
 * cache entry valid for the version is reused; otherwise a delta request is sent when an earlier
 * entry exists and both sides support deltas, or else a full request, and the answer replaces the
 * entry. Raw data is decoded from relative five-int groups into absolute positions and mapped to
 * text attributes through the server legend.
 */
package dev.j_a.ide.lsp.features.semanticToken

import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.containers.ContainerUtil

import dev.j_a.ide.lsp.PluginKey
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.features.semanticToken.SemanticHighlightingClientSupport
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifier
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequests
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.semanticTokens.SemanticTokenConfiguration

import java.util.concurrent.ConcurrentMap

import org.eclipse.lsp4j.SemanticTokensDeltaParams
import org.eclipse.lsp4j.SemanticTokensEdit
import org.eclipse.lsp4j.SemanticTokensParams
import org.eclipse.lsp4j.TextDocumentIdentifier

@Service(Service.Level.PROJECT)
class SemanticTokensService(val project: Project) {
	companion object {
		/**
		 * The map is stored in each configuration's user data, so every server keeps its own
		 * cache, and soft values let entries be dropped under memory pressure.
		 */
		internal val SEMANTIC_TOKENS_KEY = PluginKey.create<ConcurrentMap<TextDocumentIdentifier, CachedSemanticTokens>>("dev.j_a.lsp.semanticTokens")

		@JvmStatic
		fun getInstance(project: Project): SemanticTokensService = project.service()
	}

	/**
	 * Returns null when no server supports semantic tokens or the project is disposed; otherwise
	 * it returns a result, whose map may be empty.
	 */
	suspend fun loadSemanticTokens(virtualFile: VirtualFile, document: Document): SemanticTokensResult? {
		val configurations = findServerConfigurations(virtualFile); if (configurations.isEmpty()) return null

		// The version is read inside a read action so it matches the document's current state.
		val identifier = readAction { if (!project.isDisposed) DocumentUri.versioned(virtualFile, document) else null } ?: return null
		// The cache key is the identifier without a version, so one entry per document is found
		// across edits, and the version is passed separately for validity checks.
		return loadCachedData(configurations, virtualFile, DocumentUri.of(identifier).asIdentifier(), identifier.version)
	}

	private suspend fun loadCachedData(configurations: Collection<LanguageServerConfiguration<*>>, virtualFile: VirtualFile, documentIdentifier: TextDocumentIdentifier, documentVersion: Int): SemanticTokensResult {
		// A LinkedHashMap keeps markup in configuration order; servers with no usable tokens are
		// left out.
		val semanticTokens = LinkedHashMap<LanguageServerConfigurationId, List<SemanticTokenMarkup>>()

		configurations.forEach { configuration ->
			val holder: UserDataHolderEx = configuration
			(holder.getUserData(SEMANTIC_TOKENS_KEY) ?: holder.putUserDataIfAbsent(SEMANTIC_TOKENS_KEY, ContainerUtil.createConcurrentSoftMap())).let { serverCache ->
				val cached = serverCache[documentIdentifier]

				if (cached != null && cached.isValid(documentVersion)) {
					//cached data is still up to date for this document version
					if (cached.transformedServerData.isNotEmpty()) semanticTokens[configuration.id] = cached.transformedServerData
					return@forEach
				}

				// A delta needs the previous resultId and raw data, so it is only tried when an
				// earlier entry exists.
				val response = if (cached != null && configuration.isSupportingDeltaRequest(virtualFile)) {

					// When the delta fails, the entry is removed so that the next call falls back
					// to a full request instead of patching a stale base.
					loadSemanticTokensDelta(configuration, documentIdentifier, documentVersion, virtualFile, cached)?.also { serverCache[documentIdentifier] = it } ?: run {
						//drop the stale cache entry
						serverCache.remove(documentIdentifier)
						return@forEach
					}
				} else {

					// A failed full request skips this server and leaves the cache untouched.
					loadSemanticTokensFull(configuration, documentIdentifier, documentVersion, virtualFile)?.also { serverCache[documentIdentifier] = it } ?: return@forEach
				}

				if (response.transformedServerData.isNotEmpty()) semanticTokens[configuration.id] = response.transformedServerData
			}
		}

		return SemanticTokensResult(documentIdentifier, documentVersion, semanticTokens)
	}

	private suspend fun loadSemanticTokensDelta(configuration: LanguageServerConfiguration<*>, documentIdentifier: TextDocumentIdentifier, documentVersion: Int, virtualFile: VirtualFile, previousData: CachedSemanticTokens): CachedSemanticTokens? {
		// Without a previous resultId, no delta can be requested, and the caller then drops the
		// entry.
		val resultId = previousData.resultId ?: return null
		val deltaResponse = configuration.sendRequestAsync {
			it.textDocumentService.semanticTokensFullDelta(SemanticTokensDeltaParams(documentIdentifier, resultId))
		} ?: return null

		//the server may answer with full tokens instead of edits
		return if (deltaResponse.isLeft) {
			val serverData = deltaResponse.left.data
			CachedSemanticTokens(deltaResponse.left.resultId, documentVersion, serverData, transformTokensResponse(serverData, configuration, virtualFile) ?: emptyList())
		} else {
			// Edits refer to the previous raw array, so it is patched and then decoded again as a
			// whole.
			val serverData = patchData(previousData.serverData, deltaResponse.right.edits)
			CachedSemanticTokens(deltaResponse.right.resultId, documentVersion, serverData, transformTokensResponse(serverData, configuration, virtualFile) ?: emptyList())
		}
	}

	/**
	 * Edits are applied from the highest start down so that earlier offsets stay valid. For
	 * example, on [a,b,c,d,e], the edit (start 3, delete 2, insert [x]) gives [a,b,c,x], and then
	 * (start 1, delete 1) gives [a,c,x].
	 */
	private fun patchData(serverData: List<Int>, edits: List<SemanticTokensEdit>): ArrayList<Int> = ArrayList(serverData).apply {
		edits.sortedByDescending { it.start }.forEach { operation ->
			if (operation.deleteCount > 0) repeat(operation.deleteCount) { removeAt(operation.start) }
			if (operation.data != null) this.addAll(operation.start, operation.data)
		}
	}

	private suspend fun loadSemanticTokensFull(configuration: LanguageServerConfiguration<*>, documentIdentifier: TextDocumentIdentifier, documentVersion: Int, virtualFile: VirtualFile): CachedSemanticTokens? {
		val response = configuration.sendRequestAsync {
			it.textDocumentService.semanticTokensFull(SemanticTokensParams(documentIdentifier))
		} ?: return null
		return CachedSemanticTokens(response.resultId, documentVersion, response.data, transformTokensResponse(response.data, configuration, virtualFile) ?: emptyList())
	}

	private fun transformTokensResponse(response: List<Int>, configuration: LanguageServerConfiguration<*>, virtualFile: VirtualFile): List<SemanticTokenMarkup>? {
		// Every token takes exactly five ints.
		assert(response.size.mod(5) == 0)

		//need legend of the token types and modifiers
		val config = configuration.getOrCreateSemanticTokenConfiguration(virtualFile) ?: return null

		// The client-side support maps a resolved type and its modifiers to an editor text
		// attribute key.
		val support = configuration.descriptor.clientCustomization.semanticTokenSupport

		//(deltaLine, deltaStartChar, length, tokenType, tokenModifiers)
		val tokens = ArrayList<SemanticTokenMarkup>(response.size)

		// The running absolute position is carried from one token to the next.
		var line = 0
		var startChar = 0

		response.chunked(5).forEach { chunk ->
			val deltaLine = chunk[0]
			val deltaStartChar = chunk[1]
			val length = chunk[2]
			val tokenType = chunk[3]
			val tokenModifiers = chunk[4]

			//calculate next absolute position
			line += deltaLine
			startChar = if (deltaLine == 0) startChar + deltaStartChar else deltaStartChar

			// The position is advanced before this call, so tokens dropped here still move later
			// tokens correctly.
			transformChunk(
				config,
				support,
				line,
				startChar,
				length,
				tokenType,
				tokenModifiers
			)?.let { tokens.add(it) }
		}

		return tokens
	}

	/**
	 * Returns null when the type index is not in the legend or no text attribute matches, and the
	 * token is then skipped.
	 */
	private fun transformChunk(config: SemanticTokenConfiguration, support: SemanticHighlightingClientSupport, line: Int, startChar: Int, length: Int, tokenType: Int, tokenModifiers: Int): SemanticTokenMarkup? {
		//not resolvable (not returned by server)
		val type = config.typeMapping[tokenType] ?: return null

		// Bit decoding is skipped when no bits are set or the legend has no modifiers.
		val modifiers = if (tokenModifiers == 0 || config.modifierMapping.isEmpty()) emptySet() else findSupportedModifiers(
			tokenModifiers,
			config.modifierMapping
		)
		//not resolvable
		val attributeKey = support.findTextAttributesWithModifiers(type, modifiers) ?: return null

		return SemanticTokenMarkup(line, startChar, length, modifiers, attributeKey)
	}

	private fun findServerConfigurations(virtualFile: VirtualFile)
	: Collection<LanguageServerConfiguration<*>> = LanguageServerManager.getInstance(project)
		.findServerConfigurations { it.isSupported(
			virtualFile,
			ServerFeatures.TextDocument.semanticTokens,
			ClientFeatures.TextDocument.semanticTokens
		) }

	//Maps the server's legend to the token types and modifiers
	private fun LanguageServerConfiguration<*>.getOrCreateSemanticTokenConfiguration(file: VirtualFile): SemanticTokenConfiguration? {
		// The language id selects which registered options apply to this file.
		val id = descriptor.getLanguageId(file)

		// Without matching options this is null, and the entry is then cached with empty markup.
		return this.serverCapabilities.get(ServerRequests.TextDocument.semanticTokens).findOptions(file, id)?.let {
			SemanticTokenConfiguration.create(
				true,
				it.legend.tokenTypes,
				it.legend.tokenModifiers
			)
		}
	}

	private fun findSupportedModifiers(tokenModifierBits: Int, semanticTokenModifiers: Array<out SemanticTokenModifier?>): Set<SemanticTokenModifier> {
		val result: MutableSet<SemanticTokenModifier> = mutableSetOf()
		var value = tokenModifierBits
		var i = 0

		//bit i of the mask refers to the i-th modifier of the legend
		while (value > 0 && i < 32) {
			if (value and 1 == 1) {
				semanticTokenModifiers[i]?.let { result.add(it) }
			}
			value = value ushr 1
			i++
		}

		// An empty result returns the shared empty set instead of the mutable one.
		if (result.isEmpty()) return emptySet()
		return result
	}

	/**
	 * Deltas are used only when both the server and the client declare delta support for this
	 * file.
	 */
	private fun LanguageServerConfiguration<*>.isSupportingDeltaRequest(file: VirtualFile) = this.isSupported(
		file,
			ServerFeatures.TextDocument.semanticTokensDelta,
			ClientFeatures.TextDocument.semanticTokensDelta
		)
}
